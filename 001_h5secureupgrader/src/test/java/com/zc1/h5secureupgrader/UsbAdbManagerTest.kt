package com.zc1.h5secureupgrader

import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** The adb jobs as a person runs them from MainActivity, with head unit stand-ins on the cable. */
@RunWith(RobolectricTestRunner::class)
class UsbAdbManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = Robolectric.setupActivity(MainActivity::class.java)

    private fun plugIn(refusesKeys: Boolean = false) = HeadUnit(folder.newFolder(), refusesKeys).plugIn()

    private val HeadUnit.shownSerial get() = serial.replace(' ', '_').replace('/', '_')

    @Test
    fun devicesOpensTheOnlyUnitAndListsSeveralUnopened() {
        val first = plugIn()
        assertEquals("exit 0\nList of devices attached\n${first.shownSerial}\tdevice\n", app.enter("devices"))
        val second = plugIn()
        // Only a unit whose permission is held shows its serial.
        val unopened = "%04x-%04x-%d".format(second.device.vendorId, second.device.productId, second.device.deviceId)
        assertEquals(
            "exit 0\nList of devices attached\n${first.shownSerial}\tunknown\n$unopened\tunknown\n",
            app.enter("devices"),
        )
        assertEquals("error: 需要且只能通过 OTG 连接一台处于 ADB 模式的车机", app.enter("shell echo hi"))
    }

    @Test
    fun shellGivesOutputAndRealExitCode() {
        plugIn()
        assertEquals("exit 0\nhello world\n", app.enter("shell echo hello world"))
        assertEquals("exit 2\ngrep: /nope: No such file or directory\n", app.enter("shell grep x /nope"))
    }

    @Test
    fun pushAndPullCopyByteForByte() {
        val unit = plugIn()
        val local = folder.newFile().apply { writeBytes(Random(5).nextBytes(200_000)) }
        assertEquals("exit 0\n1 file pushed\n", app.enter("push $local /data/local/tmp/big.bin"))
        assertArrayEquals(local.readBytes(), File(unit.root, "data/local/tmp/big.bin").readBytes())
        val back = File(folder.root, "back.bin")
        assertEquals("exit 0\n1 file pulled\n", app.enter("pull /data/local/tmp/big.bin $back"))
        assertArrayEquals(local.readBytes(), back.readBytes())
    }

    @Test
    fun failedPullLeavesNoFileAndNextCommandReconnects() {
        plugIn()
        val local = File(folder.root, "missing.bin")
        assertEquals("error: ADB pull failed: No such file or directory", app.enter("pull /data/missing.bin $local"))
        assertFalse(local.exists())
        assertEquals("exit 0\nok\n", app.enter("shell echo ok"))
    }

    @Test
    fun installHandsOptionsToPmAndAlwaysRemovesTemporaryApk() {
        val unit = plugIn()
        val apk = folder.newFile("app.apk")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")) }
        assertEquals("exit 0\nSuccess\n", app.enter("install -r $apk"))
        assertArrayEquals(apk.readBytes(), File(unit.root, "data/app").listFiles()!!.single().readBytes())
        assertEquals("exit 1\nFailure [unknown option -x]\n", app.enter("install -x $apk"))
        assertEquals(0, File(unit.root, "data/local/tmp").list()!!.size)
    }

    @Test
    fun uninstallRemovesThePackage() {
        val unit = plugIn()
        val installed = File(unit.root, "data/app/com.example.app.apk").apply { writeText("PK") }
        assertEquals("exit 0\nSuccess\n", app.enter("uninstall com.example.app"))
        assertFalse(installed.exists())
    }

    @Test
    fun serialSelectsOnlyTheAttachedUnit() {
        val unit = plugIn()
        assertEquals("exit 0\nok\n", app.enter("-s ${unit.shownSerial} shell echo ok"))
        assertEquals("exit 1\nselected USB device is no longer connected", app.enter("-s other shell echo ok"))
    }

    @Test
    fun unplugClosesSessionAndReconnectSignsWithTheTrustedKey() {
        val unit = plugIn()
        app.enter("devices")
        assertEquals(1, File(unit.root, "data/misc/adb/adb_keys").readLines().size)
        unit.unplug()
        shadowOf(Looper.getMainLooper()).idle()
        // A new offer would now be refused: only the stored key's signature can connect.
        unit.refusesKeys = true
        unit.plugIn()
        assertEquals("exit 0\nok\n", app.enter("shell echo ok"))
    }

    @Test
    fun refusalsAreReported() {
        plugIn(refusesKeys = true)
        ShadowPhoneUsbManager.refuses = true
        try {
            assertEquals("error: 未获得安卓系统的 USB 访问权限", app.enter("devices"))
        } finally {
            ShadowPhoneUsbManager.refuses = false
        }
        assertEquals("error: 车机拒绝了本手机的 ADB RSA 密钥", app.enter("devices"))
    }

    @Test
    fun badCommandsAreReported() {
        plugIn()
        assertEquals("error: push requires local and remote paths", app.enter("push only-one"))
        assertEquals("exit 1\nunsupported Android USB ADB command", app.enter("reboot"))
    }
}
