/*
 * Stand-in for the head unit framework's projection USB policy, with only the members that
 * UsbPolicyCheck calls: the projection apps' trusted signers, and whether an app may have a device.
 */
package com.android.server.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Map;

public final class H5ProjectionUsbPolicy {
    /** SHA-256, lower-case hex, of each projection app's trusted signing certificate. */
    private static final Map<String, String> SIGNERS = Map.of(
            ProjectionPhonePolicy.ANDROID_PROJECTION,
            "3814817b244ca5c917e35859b3888348000cdc98dd326bedecfff3f5d048486b",
            ProjectionPhonePolicy.IPHONE_PROJECTION,
            "7021149ce4457559f4873c609291f799d3ecc043865491c34f501dc3f732047e");

    private H5ProjectionUsbPolicy() {}

    public static String trustedSigner(String packageName) {
        return SIGNERS.get(packageName);
    }

    public static boolean allowed(Context context, UsbDevice device, String packageName, int uid) {
        // Decided before the context or the device is touched.
        if (trustedSigner(packageName) == null) return false;
        return packageName.equals(ProjectionPhonePolicy.target(device.getVendorId(), device.getProductId(), false));
    }
}
