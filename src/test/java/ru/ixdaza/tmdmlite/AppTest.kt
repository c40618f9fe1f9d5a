/*
 * Robolectric tests that launch the app as a launcher would and may first make it device owner.
 * They then tap its button or call WorkProfileManager directly, and check the user profiles, the
 * PhoneDevicePolicyManager shadow's fields and the MDM log lines. Device owner and the user limit
 * are set before any creation call, since both are read when a profile is made.
 */
package ru.ixdaza.tmdmlite

import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.UserManager
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import ru.ixdaza.tmdmlite.stubs.PhoneDevicePolicyManager

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty rule launches nothing and attaches to the activity that ActivityScenario starts, so
     * node checks work only after openApp.
     */
    @get:Rule
    val screen = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val userManager = app.getSystemService(Context.USER_SERVICE) as UserManager
    /**
     * The shadow attached to the app's DevicePolicyManager, whose fields record what
     * WorkProfileManager asked the service to do.
     */
    private val phone = Shadow.extract<PhoneDevicePolicyManager>(app.getSystemService(Context.DEVICE_POLICY_SERVICE))
    /**
     * This is only a matcher: the text is looked up when an assertion or click runs, not when this
     * field is built.
     */
    private val button = screen.onNodeWithText("Check & Install Chrome in Work Profile")

    // As the launcher does
    private fun openApp() {
        // Going through the launch intent makes the test fail here if the manifest declares no
        // launcher entry.
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName))
    }

    // As the administrator's `dpm set-device-owner` does, on a phone that takes up to maxUsers users
    private fun beDeviceOwner(maxUsers: Int) {
        phone.setDeviceOwner(ComponentName(app, MDMDeviceAdminReceiver::class.java))
        // The primary user counts toward the limit, so 2 leaves room for one profile and 1 leaves
        // none.
        shadowOf(userManager).setMaxSupportedUsers(maxUsers)
    }

    private fun mdmLog() = ShadowLog.getLogsForTag("MDM").map { it.msg }

    @Test
    fun launcherOpensMainActivityWithInstallButton() {
        openApp()
        assertEquals("TMDM Lite", app.applicationInfo.loadLabel(app.packageManager))
        button.assertHasClickAction()
    }

    @Test
    fun receiverIsDeviceAdminWithPolicies() {
        val intent = Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName)
        // single fails unless exactly one receiver answers the admin-enabled action, and
        // GET_META_DATA is needed because DeviceAdminInfo reads the policy list from that
        // receiver's meta-data.
        val info = DeviceAdminInfo(app, app.packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).single())
        assertEquals(ComponentName(app, MDMDeviceAdminReceiver::class.java), info.component)
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, info.activityInfo.permission)
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK))
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA))
    }

    @Test
    fun buttonCreatesWorkProfileAndInstallsChrome() {
        beDeviceOwner(2)
        // Chrome must exist in the package manager, because the stub's installExistingPackage
        // returns false for an unknown name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        openApp()
        button.performClick()
        assertEquals(2, userManager.userProfiles.size)
        assertEquals("Work", phone.profileName)
        assertTrue(phone.profileEnabled)
        assertEquals(listOf("com.android.chrome"), phone.installedPackages)
        assertTrue("Installed com.android.chrome into work profile" in mdmLog())
    }

    @Test
    fun buttonDoesNothingWhenNotDeviceOwner() {
        shadowOf(userManager).setMaxSupportedUsers(2)
        openApp()
        button.performClick()
        assertEquals(1, userManager.userProfiles.size)
        assertTrue("App is NOT device owner" in mdmLog())
        assertTrue("Cannot install: no work profile exists" in mdmLog())
    }

    @Test
    fun existingWorkProfileIsFoundAndReused() {
        beDeviceOwner(3)
        val created = WorkProfileManager.createWorkProfileSafe(app)!!
        // All three calls must give the same handle, and the count below shows that no second
        // profile was made although a limit of 3 allows one.
        assertEquals(created, WorkProfileManager.getExistingWorkProfile(app))
        assertEquals(created, WorkProfileManager.createWorkProfile(app))
        assertEquals(created, WorkProfileManager.createWorkProfileSafe(app))
        assertEquals(2, userManager.userProfiles.size)
        assertTrue("Work profile exists, serial number: ${userManager.getSerialNumberForUser(created)}" in mdmLog())
        // Chrome was never registered in this test, so the install returns false and the failure
        // is logged.
        WorkProfileManager.installAppInWorkProfileSafe(app, "com.android.chrome")
        assertTrue("Failed to install com.android.chrome" in mdmLog())
    }

    @Test
    fun bothCreateCallsAtUserLimitGiveNull() {
        // The primary user fills a limit of 1, so both creation calls give null, each with its own
        // log line.
        beDeviceOwner(1)
        assertNull(WorkProfileManager.createWorkProfileSafe(app))
        assertTrue("Cannot create work profile: user limit reached" in mdmLog())
        assertNull(WorkProfileManager.createWorkProfile(app))
        assertTrue("Work profile creation failed" in mdmLog())
    }
}
