/*
 * Names the stage a PpcsSessionFailureDetail attributes a failure to.
 */
package com.pelvivio.look_cam.ppcs.session

enum class PpcsSessionFailureStage {
    Connect,
    LoginDev,
    HealthCheck,
    Local,
}
