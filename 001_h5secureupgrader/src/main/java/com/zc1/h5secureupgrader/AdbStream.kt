/*
 * Exposes one ADB stream as a byte source and sink on top of a shared session. Reads first use the
 * unread rest of the current block, then queued blocks. After that they pull new blocks from the
 * session through receiveStreamData, passing this stream and both ids. Writes go straight to
 * sendWrite. After markRemoteClosed, writes throw, and close notifies the session only if the peer
 * has not already closed.
 */
package com.zc1.h5secureupgrader

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.ArrayDeque

/** Stream-specific byte view over an AdbSession. */
internal class AdbStream(
    private val session: AdbSession,
    private val localId: Int,
    private val remoteId: Int,
) : Closeable {
    private val queued = ArrayDeque<ByteArray>()
    private var current: ByteArray? = null
    private var currentOffset = 0
    private var remoteClosed = false
    private var locallyClosed = false

    fun write(bytes: ByteArray) {
        if (locallyClosed || remoteClosed) throw IllegalArgumentException("ADB stream is closed")
        if (bytes.isNotEmpty()) session.sendWrite(localId, remoteId, bytes)
    }

    /**
     * For count 10 with 4 bytes left in current, the 4 are copied, the next block is fetched and 6
     * more are taken from it. A null receive before count is reached throws AdbTransportException.
     */
    fun readExact(count: Int): ByteArray {
        require(count >= 0)
        val output = ByteArray(count)
        var offset = 0
        while (offset < count) {
            var block = current
            // Fetch the next block once the current one is missing or used up.
            if (block == null || currentOffset >= block.size) {
                block = if (queued.isNotEmpty()) queued.removeFirst() else receive()
                if (block == null) throw AdbTransportException("ADB stream ended unexpectedly")
                current = block
                currentOffset = 0
            }
            val copyCount = minOf(block.size - currentOffset, count - offset)
            block.copyInto(output, offset, currentOffset, currentOffset + copyCount)
            offset += copyCount
            currentOffset += copyCount
        }
        return output
    }

    /**
     * Collects data until the peer closes or receive returns null. Only blocks received from the
     * session are checked against limit: for example, 900 buffered bytes plus a 200-byte block
     * with limit 1000 throws.
     */
    fun readAll(limit: Int): ByteArray {
        val destination = ByteArrayOutputStream()
        val active = current
        if (active != null && currentOffset < active.size) {
            destination.write(active, currentOffset, active.size - currentOffset)
        }
        current = null
        while (queued.isNotEmpty()) destination.write(queued.removeFirst())
        while (!remoteClosed) {
            val block = receive() ?: break
            if (destination.size() + block.size > limit) {
                throw IllegalArgumentException("ADB output exceeds safety limit")
            }
            destination.write(block)
        }
        return destination.toByteArray()
    }

    private fun receive(): ByteArray? = session.receiveStreamData(this, localId, remoteId)

    fun markRemoteClosed() {
        remoteClosed = true
    }

    /**
     * Calls after the first do nothing.
     */
    override fun close() {
        if (locallyClosed) return
        locallyClosed = true
        if (!remoteClosed) session.closeStream(localId, remoteId)
    }
}
