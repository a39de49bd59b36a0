/*
 * Speaks the ADB wire protocol directly over a USB bulk interface pair. connect runs the
 * connection and RSA key handshake, and must succeed before any other call; shell, pull and push
 * then each open a logical stream through openStream, which returns an AdbStream bound to this
 * session. sendWrite, receiveStreamData and closeStream carry a stream's data and shutdown. Every
 * packet is framed by sendPacket and readPacket as a 24-byte little-endian header plus payload
 * over writeUsb and readUsbExact. Each waiting loop drops packets not addressed to its own local
 * stream id, and close clears isOpen so that in-flight transfer loops stop with an exception.
 */
package com.zc1.h5secureupgrader

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/** Minimal ADB-over-USB transport: CNXN/AUTH handshake, shell commands, and sync push/pull transfers. */
internal class AdbSession(
    private val device: UsbDevice,
    private val usbInterface: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint,
    private val connection: UsbDeviceConnection,
    private val hostKeys: AdbHostKeyStore,
    val serial: String,
) : Closeable {
    val deviceId: Int = device.deviceId

    /**
     * Volatile so that a close() from another thread is seen by the read and write loops, which
     * check this flag before every USB chunk.
     */
    @Volatile
    var isOpen: Boolean = true
        private set

    /**
     * Starts at the local limit and is replaced by the device's advertised limit once CNXN
     * arrives; it caps each WRTE chunk in sendWrite.
     */
    private var remoteMaxData = DEFAULT_MAX_DATA
    /**
     * Incremented for each openStream, so ids start at 1 and replies are matched to the stream by
     * comparing arg1 with this id.
     */
    private var nextLocalId = 1

    fun connect() {
        sendPacket(
            A_CNXN,
            A_VERSION,
            DEFAULT_MAX_DATA,
            nulTerminated("host::h5-carlife-secure-upgrader"),
        )

        // A single 90-second budget covers the whole handshake, leaving time to accept the prompt
        // on the device; each read waits only 1 s, and a timeout just loops back to recheck the
        // deadline.
        val deadlineAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(90)
        var sentToken = false
        var sentPublicKey = false

        while (System.nanoTime() < deadlineAt) {
            val packet = try {
                readPacket(timeoutMillis = 1_000)
            } catch (_: SocketTimeoutException) {
                continue
            }

            when (packet.command) {
                A_CNXN -> {
                    // The advertised size is clamped: 1 MiB becomes 256 KiB and 1024 becomes 4096.
                    remoteMaxData = packet.arg1.coerceIn(4096, DEFAULT_MAX_DATA)
                    return
                }

                A_AUTH -> {
                    if (packet.arg0 != AUTH_TOKEN) {
                        throw IllegalArgumentException("车机返回了不支持的 ADB AUTH 类型")
                    }
                    // The first token is answered with a signature from the stored key. A second
                    // token means that signature was refused, so the public key is sent instead. A
                    // third token means the key itself was refused.
                    if (!sentToken) {
                        sendPacket(A_AUTH, AUTH_SIGNATURE, 0, hostKeys.signToken(packet.payload))
                        sentToken = true
                    } else if (!sentPublicKey) {
                        sendPacket(A_AUTH, AUTH_RSAPUBLICKEY, 0, hostKeys.adbPublicKey())
                        sentPublicKey = true
                    } else {
                        throw AdbTransportException("车机拒绝了本手机的 ADB RSA 密钥")
                    }
                }

                A_STLS -> throw AdbTransportException("车机只接受 ADB TLS，当前台架协议不兼容")
            }
        }
        throw AdbTransportException("等待车机 ADB 授权超时，请在车机上确认 RSA 授权弹窗")
    }

    fun shell(arguments: List<String>): UsbAdbCommandResult {
        // The hex nanoTime makes the marker differ per call, so ordinary command output is
        // unlikely to contain it.
        val marker = "__H5_EXIT_${System.nanoTime().toString(16)}__"
        // Each argument is single-quoted and joined with spaces, and an empty list runs true. The
        // exit code is printed after a newline and the marker, e.g. ["ls","a b"] becomes 'ls' 'a
        // b'; __h5_rc=$?; printf ...
        val command = arguments.joinToString(" ") { it.shellQuote() }
            .ifEmpty { "true" } + "; __h5_rc=\$?; printf '\\n$marker%d\\n' \"\$__h5_rc\""
        val rawOutput = openStream("shell:$command").use { stream ->
            stream.readAll(MAX_SHELL_OUTPUT)
        }.toString(Charsets.UTF_8)
        // lastIndexOf ignores any earlier copy of the marker in the output. If the marker is
        // absent, exit code 1 is reported with the raw text as output.
        val markerIndex = rawOutput.lastIndexOf("\n$marker")
        if (markerIndex < 0) {
            return UsbAdbCommandResult(1, rawOutput, "ADB shell exit marker is missing")
        }
        // Skips the newline plus the marker, so "...\n__H5_EXIT_1a__0\n" yields "0". A non-numeric
        // tail falls back to 1.
        val exitCode = rawOutput.substring(markerIndex + marker.length + 1)
            .trim()
            .toIntOrNull() ?: 1
        return UsbAdbCommandResult(exitCode, rawOutput.substring(0, markerIndex), "")
    }

    fun pull(remote: String, local: File) {
        // The limit is counted in UTF-8 bytes, not characters.
        require(remote.toByteArray(StandardCharsets.UTF_8).size <= MAX_SYNC_PATH) { "remote path is too long" }
        local.parentFile?.mkdirs()
        // Stays false on any exception, including FAIL or a timeout, so the finally block deletes
        // the partial local file.
        var completed = false
        openStream("sync:").use { stream ->
            try {
                stream.write(syncRequest("RECV", remote.toByteArray(StandardCharsets.UTF_8)))
                FileOutputStream(local).use { output ->
                    while (true) {
                        // Each sync reply is a 4-character ASCII id followed by a little-endian
                        // length.
                        val header = stream.readExact(8)
                        val id = String(header, 0, 4, StandardCharsets.US_ASCII)
                        val length = leInt(header, 4)
                        when (id) {
                            "DATA" -> {
                                require(length in 0..MAX_SYNC_DATA) { "invalid ADB sync DATA length" }
                                output.write(stream.readExact(length))
                            }
                            "DONE" -> {
                                // Flushes the file to storage before the pull counts as completed.
                                output.fd.sync()
                                break
                            }
                            "FAIL" -> {
                                require(length in 0..MAX_SYNC_ERROR) { "invalid ADB sync FAIL length" }
                                val message = String(stream.readExact(length), StandardCharsets.UTF_8)
                                throw AdbTransportException("ADB pull failed: $message")
                            }
                            else -> throw AdbTransportException("unexpected ADB sync response: $id")
                        }
                    }
                }
                completed = true
            } finally {
                if (!completed) {
                    local.delete()
                }
            }
        }
    }

    fun push(local: File, remote: String) {
        require(local.isFile) { "local file is missing: ${local.path}" }
        // The SEND request carries the remote path and the file mode, separated by a comma; the
        // length limit applies to this combined string.
        val pathWithMode = "$remote,33204"
        require(pathWithMode.toByteArray(StandardCharsets.UTF_8).size <= MAX_SYNC_PATH) { "remote path is too long" }
        openStream("sync:").use { stream ->
            stream.write(syncRequest("SEND", pathWithMode.toByteArray(StandardCharsets.UTF_8)))
            FileInputStream(local).use { input ->
                val buffer = ByteArray(MAX_SYNC_DATA)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // copyOf(count) sends only the bytes read, so a short final read yields a
                    // shorter record.
                    stream.write(syncRequest("DATA", buffer.copyOf(count)))
                }
            }
            // DONE carries the file's modification time in seconds in the length field.
            stream.write(syncHeader("DONE", (local.lastModified() / 1_000L).toInt()))
            val response = stream.readExact(8)
            val id = String(response, 0, 4, StandardCharsets.US_ASCII)
            val length = leInt(response, 4)
            when (id) {
                "OKAY" -> Unit
                "FAIL" -> {
                    require(length in 0..MAX_SYNC_ERROR) { "invalid ADB sync FAIL length" }
                    val message = String(stream.readExact(length), StandardCharsets.UTF_8)
                    throw AdbTransportException("ADB push failed: $message")
                }
                else -> throw AdbTransportException("unexpected ADB sync response: $id")
            }
        }
    }

    /**
     * Sends OPEN with a fresh local id and waits for an OKAY whose arg1 matches; that OKAY's arg0
     * is the device's id for the stream. A matching CLSE means the service was refused, and any
     * other packet is dropped.
     */
    private fun openStream(destination: String): AdbStream {
        require(isOpen) { "ADB USB connection is closed" }
        val localId = nextLocalId++
        sendPacket(A_OPEN, localId, 0, nulTerminated(destination))
        while (true) {
            val packet = readPacket(timeoutMillis = COMMAND_TIMEOUT_MS)
            when (packet.command) {
                A_OKAY -> if (packet.arg1 == localId) return AdbStream(this, localId, packet.arg0)
                A_CLSE -> if (packet.arg1 == localId) throw AdbTransportException("车机拒绝 ADB 服务: $destination")
            }
        }
    }

    /**
     * Splits the data into chunks no larger than remoteMaxData and waits for an OKAY after each,
     * so only one WRTE is ever unacknowledged. For example, 300 KiB with a 256 KiB limit goes out
     * as 256 KiB, then 44 KiB.
     */
    fun sendWrite(localId: Int, remoteId: Int, bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            val end = (offset + remoteMaxData).coerceAtMost(bytes.size)
            sendPacket(A_WRTE, localId, remoteId, bytes.copyOfRange(offset, end))
            waitForOkay(localId, remoteId)
            offset = end
        }
    }

    /**
     * Acknowledges each matching WRTE before returning its payload. On a matching CLSE it marks
     * the stream closed and returns null to signal end of data.
     */
    fun receiveStreamData(stream: AdbStream, localId: Int, remoteId: Int): ByteArray? {
        while (true) {
            val packet = readPacket(timeoutMillis = COMMAND_TIMEOUT_MS)
            when (packet.command) {
                A_WRTE -> if (packet.arg1 == localId) {
                    sendPacket(A_OKAY, localId, remoteId, ByteArray(0))
                    return packet.payload
                }

                A_CLSE -> if (packet.arg1 == localId) {
                    stream.markRemoteClosed()
                    return null
                }
            }
        }
    }

    /**
     * Data arriving while uploading is still acknowledged, so the device is not left waiting, and
     * then treated as an error.
     */
    private fun waitForOkay(localId: Int, remoteId: Int) {
        while (true) {
            val packet = readPacket(timeoutMillis = COMMAND_TIMEOUT_MS)
            when (packet.command) {
                A_OKAY -> if (packet.arg1 == localId) return
                A_WRTE -> if (packet.arg1 == localId) {
                    sendPacket(A_OKAY, localId, remoteId, ByteArray(0))
                    throw AdbTransportException("unexpected duplex ADB data during upload")
                }

                A_CLSE -> if (packet.arg1 == localId) {
                    throw AdbTransportException("ADB stream closed during upload")
                }
            }
        }
    }

    /**
     * Does nothing once the session is closed, and swallows send failures so that closing a stream
     * cannot throw.
     */
    fun closeStream(localId: Int, remoteId: Int) {
        if (!isOpen) return
        runCatching { sendPacket(A_CLSE, localId, remoteId, ByteArray(0)) }
    }

    private fun sendPacket(command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
        require(payload.size <= DEFAULT_MAX_DATA) { "ADB payload is too large" }
        // The checksum is the sum of the unsigned payload bytes mod 2^32, e.g. [0xff, 0x01] gives
        // 256. The magic field is the bitwise inverse of the command.
        val checksum = payload.fold(0L) { sum, byte -> (sum + (byte.toInt() and 0xff)) and 0xffff_ffffL }.toInt()
        val header = ByteBuffer.allocate(ADB_HEADER_SIZE)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command)
            .putInt(arg0)
            .putInt(arg1)
            .putInt(payload.size)
            .putInt(checksum)
            .putInt(command.inv())
            .array()
        writeUsb(header)
        if (payload.isNotEmpty()) writeUsb(payload)
    }

    private fun readPacket(timeoutMillis: Int): AdbPacket {
        // One deadline covers both the header and the payload reads of the packet.
        val deadlineAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis.toLong())
        val header = ByteBuffer.wrap(readUsbExact(ADB_HEADER_SIZE, deadlineAt))
            .order(ByteOrder.LITTLE_ENDIAN)
        val command = header.int
        val arg0 = header.int
        val arg1 = header.int
        val payloadLength = header.int
        val packetChecksum = header.int
        val magic = header.int
        require(magic == command.inv()) { "invalid ADB packet magic" }
        require(payloadLength in 0..DEFAULT_MAX_DATA) { "invalid ADB packet length" }
        val payload = if (payloadLength == 0) {
            ByteArray(0)
        } else {
            readUsbExact(payloadLength, deadlineAt)
        }
        val expectedChecksum = payload.fold(0L) { sum, byte -> (sum + (byte.toInt() and 0xff)) and 0xffff_ffffL }
        // A zero checksum in the packet is accepted without verification; any other value must
        // equal the byte sum.
        require(packetChecksum == 0 || packetChecksum.toLong() and 0xffff_ffffL == expectedChecksum) { "invalid ADB packet checksum" }
        return AdbPacket(command, arg0, arg1, payload)
    }

    /**
     * Reads in chunks of at most 16 KiB with 1-second transfers. Empty or failed transfers are
     * retried until the deadline, which surfaces as SocketTimeoutException.
     */
    private fun readUsbExact(length: Int, deadlineAt: Long): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            if (!isOpen) {
                throw AdbTransportException("ADB USB connection was closed")
            }
            if (System.nanoTime() >= deadlineAt) {
                throw SocketTimeoutException("ADB USB read timed out")
            }
            val requested = minOf(USB_TRANSFER_CHUNK, length - offset)
            val count = connection.bulkTransfer(input, bytes, offset, requested, 1_000)
            if (count > 0) offset += count
        }
        return bytes
    }

    /**
     * Unlike reads, any transfer returning zero or less fails at once instead of retrying.
     */
    private fun writeUsb(bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            if (!isOpen) {
                throw AdbTransportException("ADB USB connection was closed")
            }
            val requested = minOf(USB_TRANSFER_CHUNK, bytes.size - offset)
            val count = connection.bulkTransfer(output, bytes, offset, requested, USB_WRITE_TIMEOUT_MS)
            if (count <= 0) {
                throw AdbTransportException("ADB USB write failed")
            }
            offset += count
        }
    }

    /**
     * Idempotent. isOpen is cleared first so that running loops stop, and a failure to release the
     * interface does not prevent the connection from closing.
     */
    override fun close() {
        if (!isOpen) return
        isOpen = false
        runCatching { connection.releaseInterface(usbInterface) }
        connection.close()
    }

    private data class AdbPacket(
        val command: Int,
        val arg0: Int,
        val arg1: Int,
        val payload: ByteArray,
    )

    companion object {
        private const val ADB_HEADER_SIZE = 24

        private const val A_SYNC = 0x43_4e_59_53
        private const val A_CNXN = 0x4e_58_4e_43
        private const val A_AUTH = 0x48_54_55_41
        private const val A_OPEN = 0x4e_45_50_4f
        private const val A_OKAY = 0x59_41_4b_4f
        private const val A_CLSE = 0x45_53_4c_43
        private const val A_WRTE = 0x45_54_52_57
        private const val A_STLS = 0x53_4c_54_53

        private const val A_VERSION = 0x01_00_00_00
        /**
         * Also the ceiling checked on every packet payload in both directions, regardless of
         * remoteMaxData.
         */
        private const val DEFAULT_MAX_DATA = 256 * 1024
        private const val MAX_SHELL_OUTPUT = 16 * 1024 * 1024
        private const val MAX_SYNC_PATH = 4 * 1024
        private const val MAX_SYNC_ERROR = 64 * 1024
        private const val MAX_SYNC_DATA = 64 * 1024
        /**
         * Fifteen minutes per packet wait inside streams, covering long-running shell commands and
         * slow transfers.
         */
        private const val COMMAND_TIMEOUT_MS = 15 * 60 * 1000
        private const val USB_WRITE_TIMEOUT_MS = 15_000
        private const val USB_TRANSFER_CHUNK = 16 * 1024

        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUBLICKEY = 3

        /**
         * Wraps the value in single quotes and rewrites each embedded quote as '"'"', so it's
         * becomes 'it'"'"'s'.
         */
        private fun String.shellQuote(): String = "'" + replace("'", "'\"'\"'") + "'"

        private fun nulTerminated(value: String): ByteArray = value.toByteArray(StandardCharsets.UTF_8) + byteArrayOf(0)

        private fun syncRequest(id: String, payload: ByteArray): ByteArray = syncHeader(id, payload.size) + payload

        /**
         * The int is a payload length for requests and replies, but a timestamp for DONE.
         */
        private fun syncHeader(id: String, value: Int): ByteArray {
            require(id.length == 4)
            return id.toByteArray(StandardCharsets.US_ASCII) +
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
        }

        private fun leInt(bytes: ByteArray, offset: Int): Int =
            ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }
}
