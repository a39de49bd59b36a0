package com.zc1.h5secureupgrader

/**
 * Thrown when an ADB stream ends before the expected data arrives.
 */
internal class AdbTransportException(message: String) : Exception(message)
