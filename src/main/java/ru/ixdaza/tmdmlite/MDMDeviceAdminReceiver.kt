/*
 * Device admin receiver that overrides nothing, so it keeps DeviceAdminReceiver's inherited
 * handling.
 */
package ru.ixdaza.tmdmlite

import android.app.admin.DeviceAdminReceiver

class MDMDeviceAdminReceiver : DeviceAdminReceiver()
