package com.zc1.h5secureupgrader

/**
 * Thrown when the ADB exchange with the head unit fails: the key or a service is refused, a stream
 * ends early, or a sync request is answered with FAIL.
 */
internal class AdbTransportException(message: String) : Exception(message)
