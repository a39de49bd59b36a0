/*
 * Stand-in for the phone's USB bulk transfers to a head unit (HeadUnit): OUT transfers go to the
 * unit's adbd, IN transfers are filled from it. Robolectric's own shadow sends both directions into
 * one outgoing pipe, so the app would read zeros.
 */
package com.zc1.h5secureupgrader

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowHeadUnitConnection {
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    @Implementation
    protected fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    protected fun releaseInterface(usbInterface: UsbInterface): Boolean = true

    /** Waits at most the timeout for IN data; -1 when nothing came or the unit is unplugged. */
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val device = ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")
        val unit = HeadUnit.attached[device.deviceName] ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return unit.toPhone.read(buffer, offset, length, timeout)
        unit.fromPhone.write(buffer.copyOfRange(offset, offset + length))
        return length
    }
}
