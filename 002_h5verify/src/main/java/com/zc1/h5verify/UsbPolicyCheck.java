package com.zc1.h5verify;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.lang.reflect.Method;

public final class UsbPolicyCheck {
    public static void main(String[] args) throws Exception {
        // Runs only as uid 0 with no arguments; anything else throws before any policy class is
        // loaded.
        if (android.os.Process.myUid() != 0 || args.length != 0) {
            throw new SecurityException("root acceptance only");
        }
        Class<?> policy = Class.forName("com.android.server.usb.H5ProjectionUsbPolicy");
        Method signer = policy.getMethod("trustedSigner", String.class);
        Object carlife = signer.invoke(null, "com.baidu.carlifevehicle");
        if (!"3814817b244ca5c917e35859b3888348000cdc98dd326bedecfff3f5d048486b".equals(carlife)) {
            throw new IllegalStateException("CarLife signer mismatch");
        }
        Object carplay = signer.invoke(null, "com.example.display.hudtest");
        if (!"7021149ce4457559f4873c609291f799d3ecc043865491c34f501dc3f732047e".equals(carplay)) {
            throw new IllegalStateException("CarPlay signer mismatch");
        }
        // A package missing from the signer table must map to null rather than to any digest.
        if (signer.invoke(null, "unrelated") != null) {
            throw new IllegalStateException("unknown signer allowed");
        }
        Method allowed = policy.getMethod("allowed", Context.class, UsbDevice.class, String.class, int.class);
        // Context and device are null, so denying an unlisted package must not touch either; only
        // Boolean.FALSE passes.
        Object denied = allowed.invoke(null, null, null, "unrelated", 10000);
        if (!Boolean.FALSE.equals(denied)) {
            throw new IllegalStateException("USB policy invalid");
        }
        Method target = Class.forName("com.android.server.usb.ProjectionPhonePolicy")
                .getMethod("target", int.class, int.class, boolean.class);
        if (!"com.baidu.carlifevehicle".equals(target.invoke(null, 0x18d1, 0x2d00, false))) {
            throw new IllegalStateException("Android rule missing");
        }
        if (!"com.example.display.hudtest".equals(target.invoke(null, 0x05ac, 0x12a8, false))) {
            throw new IllegalStateException("iPhone rule missing");
        }
        // With the flag true, these pairs must resolve to no target, leaving them to OEM rules.
        if (target.invoke(null, 0x2c7c, 0x0001, true) != null) {
            throw new IllegalStateException("TBox must keep OEM rules");
        }
        if (target.invoke(null, 0x1286, 0x4e31, true) != null) {
            throw new IllegalStateException("external LAN must keep OEM rules");
        }
        // Printed only after every check passed.
        System.out.println("H5_USB_POLICY_READY");
    }
}
