/*
 * Stand-in for the head unit framework's projection phone rule, with only the member that
 * UsbPolicyCheck calls: which projection app a plugged-in phone belongs to.
 */
package com.android.server.usb;

public final class ProjectionPhonePolicy {
    static final String ANDROID_PROJECTION = "com.baidu.carlifevehicle";
    static final String IPHONE_PROJECTION = "com.example.display.hudtest";

    private ProjectionPhonePolicy() {}

    /** Null when an OEM rule claims the device, or when it is no phone that a projection app serves. */
    public static String target(int vendorId, int productId, boolean oemRule) {
        if (oemRule) return null;
        // An Android phone in accessory mode.
        if (vendorId == 0x18d1 && productId >= 0x2d00 && productId <= 0x2d05) return ANDROID_PROJECTION;
        if (vendorId == 0x05ac) return IPHONE_PROJECTION;
        return null;
    }
}
