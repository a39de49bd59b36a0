/*
 * Runs adb-style commands from an Android USB host against one attached device in ADB mode, and
 * returns an exit code, stdout and stderr. Each run call parses the arguments, finds devices whose
 * interface has the ADB class triple and bulk in and out endpoints, and gets USB permission
 * through a broadcast round trip. It then opens one AdbSession for push, pull, shell, install or
 * uninstall and keeps it for later calls. The session field is shared with the broadcast receiver,
 * which closes the session when its device is detached. Any failure in run also drops the session,
 * and close ends it and unregisters the receiver.
 */
package com.zc1.h5secureupgrader

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.Closeable
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The constructor registers a receiver on the activity, so each instance must be closed to
 * unregister it.
 */
class UsbAdbManager(private val activity: Activity) : Closeable {
    /**
     * One matching interface of a device, with its bulk IN endpoint for reading and its bulk OUT
     * endpoint for writing.
     */
    private data class UsbCandidate(
        val device: UsbDevice,
        val usbInterface: UsbInterface,
        val input: UsbEndpoint,
        val output: UsbEndpoint,
    )

    private val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * The permission PendingIntent and the receiver filter both use this package-scoped action.
     */
    private val permissionAction = "${activity.packageName}.USB_ADB_PERMISSION"
    /**
     * Guards the three permission fields below, which the waiting caller thread and the receiver
     * callback both read and write.
     */
    private val permissionLock = Any()
    private val hostKeys = AdbHostKeyStore(activity)

    /**
     * Volatile because run's thread and the receiver both read and replace it.
     */
    @Volatile
    private var session: AdbSession? = null
    /**
     * Holds the id of the device whose permission answer is awaited, or null when no request is
     * pending.
     */
    private var permissionDeviceId: Int? = null
    private var permissionLatch: CountDownLatch? = null
    private var permissionGranted = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                permissionAction -> {
                    val device = usbDevice(intent)
                    synchronized(permissionLock) {
                        // Answers for another device are ignored, and so are answers that arrive
                        // after the wait was reset (id null); countDown wakes ensureUsbPermission.
                        if (device?.deviceId == permissionDeviceId) {
                            permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            permissionLatch?.countDown()
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = usbDevice(intent)
                    val activeSession = session
                    // Only a detach of the device behind the current session closes it, so
                    // unplugging an unrelated USB device has no effect.
                    if (device != null && activeSession != null && activeSession.deviceId == device.deviceId) {
                        activeSession.close()
                        session = null
                    }
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(permissionAction)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From Android 13 the exported flag is passed, and NOT_EXPORTED keeps other apps from
        // sending this receiver the permission action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(receiver, filter)
        }
    }

    /**
     * Blocks the caller during the permission wait and the USB transfers, and must not be called
     * on the UI thread, because the permission request is posted there while this thread waits. On
     * any throw the session is discarded, so the next call reconnects from scratch, and the error
     * is rethrown.
     */
    fun run(arguments: List<String>): UsbAdbCommandResult {
        return try {
            execute(arguments)
        } catch (error: Throwable) {
            session?.close()
            session = null
            throw error
        }
    }

    private fun execute(arguments: List<String>): UsbAdbCommandResult {
        if (arguments.isEmpty()) return UsbAdbCommandResult(1, "", "missing adb command")

        // With several candidates none is opened and each is listed as unknown. With exactly one,
        // a session is opened, which may prompt for permission, and it is listed as device.
        if (arguments == listOf("devices")) {
            val candidates = enumerateAdbCandidates()
            return when {
                candidates.isEmpty() -> UsbAdbCommandResult(0, "List of devices attached\n\n", "")
                candidates.size > 1 -> UsbAdbCommandResult(
                    0,
                    "List of devices attached\n${
                        candidates.joinToString("\n") { "${candidateSerial(it.device)}\tunknown" }
                    }\n",
                    "",
                )
                else -> {
                    val active = ensureSession(candidates.single())
                    UsbAdbCommandResult(0, "List of devices attached\n${active.serial}\tdevice\n", "")
                }
            }
        }

        // A leading -s and its serial are stripped, so [-s, X, shell, ls] becomes [shell, ls] with
        // X selected. Size 3 is the minimum because a command must follow the serial.
        val commandArguments = arguments.toMutableList()
        val selectedSerial = if (commandArguments.firstOrNull() == "-s") {
            if (commandArguments.size < 3) return UsbAdbCommandResult(1, "", "invalid -s arguments")
            val serial = commandArguments[1]
            commandArguments.subList(0, 2).clear()
            serial
        } else {
            null
        }

        // Only a single attached candidate is ever used, and the -s serial only checks that it is
        // still that device.
        val active = ensureSingleSession()
        if (selectedSerial != null && selectedSerial != active.serial) {
            return UsbAdbCommandResult(1, "", "selected USB device is no longer connected")
        }

        return when (commandArguments.firstOrNull()) {
            "push" -> {
                // Extra flags are rejected by exception rather than by a result code.
                if (commandArguments.size != 3) throw IllegalArgumentException("push requires local and remote paths")
                active.push(File(commandArguments[1]), commandArguments[2])
                UsbAdbCommandResult(0, "1 file pushed\n", "")
            }
            "shell" -> active.shell(commandArguments.drop(1))
            "pull" -> {
                if (commandArguments.size != 3) throw IllegalArgumentException("pull requires remote and local paths")
                active.pull(commandArguments[1], File(commandArguments[2]))
                UsbAdbCommandResult(0, "1 file pulled\n", "")
            }
            "install" -> install(active, commandArguments.drop(1))
            "uninstall" -> active.shell(listOf("pm", "uninstall") + commandArguments.drop(1))
            else -> UsbAdbCommandResult(1, "", "unsupported Android USB ADB command")
        }
    }

    /**
     * The last argument is the APK, and earlier arguments that start with - go to pm install while
     * the rest are dropped. The APK is staged under a nanoTime name, and the finally removes it
     * whether push or install failed. A failing rm is swallowed so it cannot replace the pm result
     * or the original error.
     */
    private fun install(active: AdbSession, arguments: List<String>): UsbAdbCommandResult {
        val apkPath = arguments.lastOrNull() ?: return UsbAdbCommandResult(1, "", "missing APK")
        val localApk = File(apkPath)
        if (!localApk.isFile) throw IllegalArgumentException("APK is missing: $apkPath")
        val installOptions = arguments.dropLast(1).filter { it.startsWith("-") }
        val remoteApk = "/data/local/tmp/h5-upgrade-${System.nanoTime()}.apk"
        return try {
            active.push(localApk, remoteApk)
            active.shell(listOf("pm", "install") + installOptions + remoteApk)
        } finally {
            runCatching { active.shell(listOf("rm", "-f", remoteApk)) }
        }
    }

    /**
     * Throws when zero or more than one ADB device is attached.
     */
    private fun ensureSingleSession(): AdbSession {
        val candidates = enumerateAdbCandidates()
        if (candidates.size != 1) {
            throw IllegalArgumentException("需要且只能通过 OTG 连接一台处于 ADB 模式的车机")
        }
        return ensureSession(candidates.single())
    }

    /**
     * An open session to the same device is reused, and any other session is closed before a new
     * one is made.
     */
    private fun ensureSession(candidate: UsbCandidate): AdbSession {
        session?.let { active ->
            if (active.deviceId == candidate.device.deviceId && active.isOpen) return active
            active.close()
        }
        // Cleared first so that a failure below leaves no closed session behind.
        session = null

        // Permission must be held before openDevice is called.
        ensureUsbPermission(candidate.device)
        val usbConnection = usbManager.openDevice(candidate.device)
            ?: throw IllegalStateException("无法打开车机 USB 设备")
        // force true takes the interface from any kernel driver, and on failure the connection is
        // closed so it is not leaked.
        if (!usbConnection.claimInterface(candidate.usbInterface, true)) {
            usbConnection.close()
            throw IllegalStateException("无法占用车机 ADB USB 接口")
        }
        val newSession = AdbSession(
            candidate.device,
            candidate.usbInterface,
            candidate.input,
            candidate.output,
            usbConnection,
            hostKeys,
            candidateSerial(candidate.device),
        )
        // The session is published only after connect succeeds, and a failed session is closed
        // before the error propagates.
        return try {
            newSession.connect()
            session = newSession
            newSession
        } catch (error: Throwable) {
            newSession.close()
            throw error
        }
    }

    private fun ensureUsbPermission(device: UsbDevice) {
        if (usbManager.hasPermission(device)) return
        val latch = CountDownLatch(1)
        // The fields are set before the request is sent, so the receiver already knows which
        // device the reply is for.
        synchronized(permissionLock) {
            permissionDeviceId = device.deviceId
            permissionGranted = false
            permissionLatch = latch
        }
        val intent = Intent(permissionAction).setPackage(activity.packageName)
        // The device id as request code gives each device its own PendingIntent. It is mutable
        // because Android fills the device and the answer into it, and drops fill-ins on an
        // immutable one.
        val pendingIntent = PendingIntent.getBroadcast(
            activity,
            device.deviceId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        activity.runOnUiThread {
            usbManager.requestPermission(device, pendingIntent)
        }
        // Waits up to 60 seconds, and a timeout counts as denied.
        val completed = latch.await(60, TimeUnit.SECONDS)
        val granted = synchronized(permissionLock) { completed && permissionGranted }
        // The reset makes a late reply fall through the receiver's id check.
        synchronized(permissionLock) {
            permissionLatch = null
            permissionDeviceId = null
            permissionGranted = false
        }
        if (!granted) throw IllegalArgumentException("未获得安卓系统的 USB 访问权限")
    }

    private fun enumerateAdbCandidates(): List<UsbCandidate> {
        // Each device contributes at most its first matching interface. Sorting by deviceId gives
        // a stable order for the devices listing.
        return usbManager.deviceList.values.mapNotNull { device ->
            (0 until device.interfaceCount).firstNotNullOfOrNull { index ->
                val usbInterface = device.getInterface(index)
                if (usbInterface.interfaceClass != ADB_CLASS ||
                    usbInterface.interfaceSubclass != ADB_SUBCLASS ||
                    usbInterface.interfaceProtocol != ADB_PROTOCOL
                ) return@firstNotNullOfOrNull null

                var input: UsbEndpoint? = null
                var output: UsbEndpoint? = null
                for (endpointIndex in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(endpointIndex)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        // If one direction has several bulk endpoints, the last one found wins.
                        if (endpoint.direction == UsbConstants.USB_DIR_IN) input = endpoint
                        if (endpoint.direction == UsbConstants.USB_DIR_OUT) output = endpoint
                    }
                }
                val inputEndpoint = input ?: return@firstNotNullOfOrNull null
                val outputEndpoint = output ?: return@firstNotNullOfOrNull null
                UsbCandidate(device, usbInterface, inputEndpoint, outputEndpoint)
            }
        }.sortedBy { it.device.deviceId }
    }

    private fun candidateSerial(device: UsbDevice): String {
        // The serial number is read only once USB permission is held; otherwise
        // the vendor id, product id and device id identify the device.
        if (usbManager.hasPermission(device)) {
            val systemSerial = runCatching { device.serialNumber }.getOrNull()
            if (!systemSerial.isNullOrBlank()) return sanitizeSerial(systemSerial)
        }
        // For example, vendorId 4660, productId 22136 and deviceId 1003 give "1234-5678-1003".
        return "%04x-%04x-%d".format(device.vendorId, device.productId, device.deviceId)
    }

    private fun sanitizeSerial(value: String): String {
        // Any character that is not a letter, a digit, '-', '_' or '.' becomes '_', so "AB 12/x"
        // gives "AB_12_x". The result is cut to 96 characters.
        return value.map { character ->
            if (character.isLetterOrDigit() || character == '-' || character == '_' || character == '.') {
                character
            } else {
                '_'
            }
        }.joinToString("").take(96)
    }

    override fun close() {
        session?.close()
        session = null
        // Wrapped because unregistering a receiver that is no longer registered throws, as on a
        // second close.
        runCatching { activity.unregisterReceiver(receiver) }
    }

    @Suppress("DEPRECATION")
    private fun usbDevice(intent: Intent): UsbDevice? {
        // The class-typed getParcelableExtra exists from Android 13, and older releases use the
        // untyped call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
    }

    companion object {
        /**
         * An interface counts as ADB only when class, subclass and protocol all match these
         * values.
         */
        private const val ADB_CLASS = 255
        private const val ADB_SUBCLASS = 66
        private const val ADB_PROTOCOL = 1
    }
}
