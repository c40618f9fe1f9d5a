/*
 * Shows one themed button whose tap asks WorkProfileManager to create a work profile and then
 * install Chrome into it.
 */
package ru.ixdaza.tmdmlite

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import ru.ixdaza.tmdmlite.ui.theme.TMDMLiteTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TMDMLiteTheme {
                // The install call runs even when profile creation failed; the tests show that it
                // then only logs that no work profile exists.
                Button(
                    onClick = {
                        WorkProfileManager.createWorkProfile(this)
                        WorkProfileManager.installAppInWorkProfileSafe(this, "com.android.chrome")
                    },
                    content = installChromeButtonContent
                )
            }
        }
    }
}
