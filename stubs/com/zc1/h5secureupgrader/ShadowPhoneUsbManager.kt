/*
 * Stand-in for the permission dialog of the phone's USB service: the person answers at once, Allow
 * unless refuses is set, and Android's answer reaches the app's PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED filled in. Everything else is Robolectric's ShadowUsbManager.
 */
package com.zc1.h5secureupgrader

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowPhoneUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        val granted = !refuses
        if (granted) grantPermission(device)
        val answer = Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer)
    }

    companion object {
        /** The person taps Deny. */
        @Volatile
        var refuses = false
    }
}

/** The device id that Android's USB service derives from the device's name, which Robolectric leaves 0. */
@Implements(UsbDevice::class)
class ShadowUsbDeviceId {
    companion object {
        /** bus * 1000 + device number, from /dev/bus/usb/BBB/DDD. */
        @JvmStatic
        @Implementation
        fun getDeviceId(name: String): Int {
            val parts = name.split('/')
            return parts[4].toInt() * 1000 + parts[5].toInt()
        }
    }
}
