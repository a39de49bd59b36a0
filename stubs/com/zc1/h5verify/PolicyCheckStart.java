/*
 * The host's part of starting the head unit's check, with Robolectric as the head unit's Android
 * runtime and the framework stand-in of stubs/com/android/server/usb: runs UsbPolicyCheck.main as
 * uid 0, as su 0 with app_process would, and prints what it prints, or why it refused.
 *   mvn -q test -Dtest=PolicyCheckStart [-Dargs='ARGS']
 */
package com.zc1.h5verify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PolicyCheckStart {
    @Test
    public void start() {
        ShadowProcess.setUid(0);
        String args = System.getProperty("args", "").trim();
        try {
            UsbPolicyCheck.main(args.isEmpty() ? new String[0] : args.split("\\s+"));
        } catch (Exception error) {
            System.out.println(error.getMessage());
        }
    }
}
