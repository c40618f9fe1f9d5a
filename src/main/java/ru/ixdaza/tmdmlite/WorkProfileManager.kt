/*
 * Finds, creates and fills a secondary user profile through DevicePolicyManager, acting as the
 * MDMDeviceAdminReceiver admin component. Both creation paths call getExistingWorkProfile first
 * and return any profile it finds instead of creating another. Only createWorkProfile also
 * requires device ownership and then names and enables the new profile. Installation looks up the
 * profile first and stops with an error log when there is none; no state is kept between calls.
 */
package ru.ixdaza.tmdmlite

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.util.Log
import androidx.annotation.RequiresApi

object WorkProfileManager {
    private fun UserManager.isCurrentUserDeviceOwner(): Boolean {
        return isSystemUser
    }

    /**
     * Check if a secondary user (work profile) exists.
     */
    fun getExistingWorkProfile(context: Context): UserHandle? {
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        val current = Process.myUserHandle()
        val userProfiles = userManager.userProfiles  // All profiles including current

        // Picks the first profile in list order that is not the calling user; running as user 0
        // with profiles [0, 10] returns user 10, and a list holding only the current user yields
        // null.
        val profile = userProfiles.firstOrNull { it != current }  // Secondary profile?
        if (profile != null) {
            val serial = userManager.getSerialNumberForUser(profile)
            Log.d("MDM", "Work profile exists, serial number: $serial")
            return profile
        }

        Log.d("MDM", "No work profile found")
        return null
    }

    /**
     * Create a work profile safely.
     * Works on Android 9+ (P and above).
     */
    fun createWorkProfileSafe(context: Context): UserHandle? {
        val existing = getExistingWorkProfile(context)
        if (existing != null) {
            Log.d("MDM", "Work profile already exists")
            return existing
        }

        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MDMDeviceAdminReceiver::class.java)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            TODO("VERSION.SDK_INT < P")
        }

        // Arguments are the admin, the new user's name, the profile owner (the same admin), no
        // admin extras and no flags; a UserOperationException is logged and the method falls
        // through to return null.
        try {
            val newProfile = dpm.createAndManageUser(
                admin,
                "Work Profile",
                admin,
                null,
                0
            )
            Log.d("MDM", "Created new work profile: $newProfile")
            return newProfile
        } catch (e: UserManager.UserOperationException) {
            Log.e("MDM", "Cannot create work profile: user limit reached")
        }

        return null
    }

    fun createWorkProfile(context: Context): UserHandle? {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MDMDeviceAdminReceiver::class.java)

        // Checked first, so an app that is not device owner returns null without looking up or
        // creating a profile.
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.e("MDM", "App is NOT device owner")
            return null
        }

        val existing = getExistingWorkProfile(context)
        if (existing != null) {
            Log.d("MDM", "Work profile already exists")
            return existing
        }
        // A UserOperationException becomes null, so a thrown failure and a null result take the
        // same path below.
        val newProfile = try {
            dpm.createAndManageUser(
                admin,
                "Work Profile",
                admin,
                null,
                0
            )
        } catch (e: UserManager.UserOperationException) {
            null
        }
        if (newProfile == null) {
            Log.e("MDM", "Work profile creation failed")
        } else {
            Log.d("MDM", "Work profile created: $newProfile")
        }

        // Naming and enabling run only when creation returned a handle.
        newProfile?.let {
            // Set a meaningful name for the profile
             dpm.setProfileName(admin, "Work")
            dpm.setProfileEnabled(admin)
            Log.d("MDM", "Work profile created")
        }

        return newProfile
    }

    /**
     * Safely install an app inside the work profile.
     * Works for Android 9+ (P and above).
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun installAppInWorkProfileSafe(context: Context, packageName: String) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MDMDeviceAdminReceiver::class.java)

        // The found profile is only tested for null; it is not passed to the install call.
        val profile = getExistingWorkProfile(context)
        if (profile == null) {
            Log.e("MDM", "Cannot install: no work profile exists")
            return
        }

        try {
            // check turns a false result from installExistingPackage into an
            // IllegalStateException, which is caught below, so a refused install logs an error
            // instead of the success message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Installs an existing package inside work profile
                check(dpm.installExistingPackage(admin, packageName))
            }
            Log.d("MDM", "Installed $packageName into work profile")
        } catch (e: Exception) {
            Log.e("MDM", "Failed to install $packageName", e)
        }
    }
}
