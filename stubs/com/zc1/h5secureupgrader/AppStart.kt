/*
 * The host's part of starting the phone app, with Robolectric as the phone: attaches the head units'
 * stand-ins (HeadUnit), starts MainActivity, types each command line into its field, taps Run and
 * prints the result.
 *   mvn -q test -Dtest=AppStart -Dcommands='devices;shell echo hi' [-Dunits=1]
 */
package com.zc1.h5secureupgrader

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        repeat(Integer.getInteger("units", 1)) { HeadUnit().plugIn() }
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        for (line in System.getProperty("commands", "devices").split(';')) {
            println("> adb $line")
            println(activity.enter(line))
        }
    }
}

/** Types the line into the command field, taps Run, and waits with the main looper going for the result. */
internal fun MainActivity.enter(line: String): String {
    commandField.setText(line)
    runButton.performClick()
    val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2)
    while (resultView.text.isEmpty()) {
        check(System.nanoTime() < deadline) { "no result for: $line" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    return resultView.text.toString()
}
