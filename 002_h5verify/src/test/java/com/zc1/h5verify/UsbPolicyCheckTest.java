package com.zc1.h5verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The check against the framework stand-in, as PolicyCheckStart runs it on the head unit. */
@RunWith(RobolectricTestRunner.class)
public class UsbPolicyCheckTest {
    @Test
    public void rootWithoutArgumentsPrintsReady() throws Exception {
        ShadowProcess.setUid(0);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            UsbPolicyCheck.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertEquals("H5_USB_POLICY_READY", printed.toString().trim());
    }

    @Test
    public void refusesArgumentsAndOtherUsers() {
        ShadowProcess.setUid(0);
        assertEquals("root acceptance only",
                assertThrows(SecurityException.class, () -> UsbPolicyCheck.main(new String[] {"x"})).getMessage());
        ShadowProcess.setUid(10_000);
        assertThrows(SecurityException.class, () -> UsbPolicyCheck.main(new String[0]));
    }
}
