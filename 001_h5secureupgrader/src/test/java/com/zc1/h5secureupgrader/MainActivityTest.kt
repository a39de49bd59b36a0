package com.zc1.h5secureupgrader

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = Robolectric.setupActivity(MainActivity::class.java)

    @Test
    fun startsUnderLaunchThemeThenSwitchesToNormalTheme() {
        assertEquals(R.style.LaunchTheme, app.packageManager.getActivityInfo(app.componentName, 0).theme)
        assertEquals(R.style.NormalTheme, app.themeResId)
    }

    @Test
    fun answersWithoutHeadUnit() {
        assertEquals("exit 1\nmissing adb command", app.enter(""))
        assertEquals("exit 0\nList of devices attached\n\n", app.enter("devices"))
    }

    @Test
    fun opensForAttachedAdbInterface() {
        val attached = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName)
        val match = app.packageManager.queryIntentActivities(attached, PackageManager.GET_META_DATA).single()
        assertEquals(MainActivity::class.java.name, match.activityInfo.name)
        assertEquals(R.xml.usb_device_filter, match.activityInfo.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    }
}
