package ru.ixdaza.tmdmlite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that checks for and installs Chrome in the work profile
internal val installChromeButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Check & Install Chrome in Work Profile")
}
