// Stand-in for the phone's device policy service: the members that WorkProfileManager calls
// and Robolectric lacks; the rest stays Robolectric's own. Named in robolectric.properties.
package ru.ixdaza.tmdmlite.stubs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.PersistableBundle
import android.os.UserHandle
import android.os.UserManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
class PhoneDevicePolicyManager : ShadowDevicePolicyManager() {
    val installedPackages = mutableListOf<String>()
    var profileName: String? = null
    var profileEnabled = false

    /**
     * Makes a managed profile of the current user, whereas the platform's createAndManageUser
     * makes a separate secondary user.
     */
    @Implementation
    protected fun createAndManageUser(
        admin: ComponentName,
        name: String,
        profileOwner: ComponentName,
        adminExtras: PersistableBundle?,
        flags: Int
    ): UserHandle {
        if (!isDeviceOwnerApp(admin.packageName)) {
            throw SecurityException("${admin.packageName} is not device owner")
        }
        val userManager = RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE) as UserManager
        // Robolectric's createProfile adds the profile to the current user, or gives null past the user limit
        return userManager.createProfile(name, UserManager.USER_TYPE_PROFILE_MANAGED, emptySet())
            ?: throw UserManager.UserOperationException("User limit reached", UserManager.USER_OPERATION_ERROR_MAX_USERS)
    }

    /**
     * Ignores admin, whereas the platform throws SecurityException for a caller that is neither
     * device nor profile owner.
     */
    @Implementation
    protected fun installExistingPackage(admin: ComponentName, packageName: String): Boolean {
        try {
            RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        installedPackages += packageName
        return true
    }

    @Implementation
    protected fun setProfileName(admin: ComponentName, profileName: String) {
        this.profileName = profileName
    }

    @Implementation
    protected fun setProfileEnabled(admin: ComponentName) {
        profileEnabled = true
    }
}
