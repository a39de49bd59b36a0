package com.zc1.h5secureupgrader

/** Exit code, stdout and stderr of one ADB command. */
data class UsbAdbCommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
)
