package com.zc1.h5secureupgrader

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The app's one screen: an adb command line is typed in, run on the head unit over OTG, and its result shown. */
class MainActivity : Activity() {
    private lateinit var adb: UsbAdbManager
    internal lateinit var commandField: EditText
    internal lateinit var runButton: Button
    internal lateinit var resultView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest's LaunchTheme only paints the window while the app starts.
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        adb = UsbAdbManager(this)
        commandField = EditText(this).apply {
            hint = "adb command"
            isSingleLine = true
        }
        runButton = Button(this).apply {
            text = "Run"
            setOnClickListener { runCommand() }
        }
        resultView = TextView(this).apply { setTextIsSelectable(true) }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(commandField)
            addView(runButton)
            addView(resultView)
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    private fun runCommand() {
        val arguments = commandField.text.toString().split(' ', '\t').filter { it.isNotEmpty() }
        runButton.isEnabled = false
        resultView.text = ""
        // run blocks while Android asks for USB permission, and that answer arrives on the main
        // thread, so the command runs on a worker.
        Thread {
            val text = try {
                adb.run(arguments).let { "exit ${it.exitCode}\n${it.stdout}${it.stderr}" }
            } catch (error: Throwable) {
                "error: ${error.message ?: error}"
            }
            runOnUiThread {
                resultView.text = text
                runButton.isEnabled = true
            }
        }.start()
    }

    override fun onDestroy() {
        adb.close()
        super.onDestroy()
    }
}
