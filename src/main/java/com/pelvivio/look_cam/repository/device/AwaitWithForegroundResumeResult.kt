package com.pelvivio.look_cam.repository.device

// Passes the foreground-resume signal through unchanged.
private val foregroundResumeSignal: suspend (Boolean) -> Boolean = { resumed -> resumed }
