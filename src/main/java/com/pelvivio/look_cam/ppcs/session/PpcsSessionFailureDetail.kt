/*
 * Records a session failure's stage, optional raw code and conclusive flag.
 */
package com.pelvivio.look_cam.ppcs.session

data class PpcsSessionFailureDetail(
    val stage: PpcsSessionFailureStage,
    val rawCode: Int? = null,
    val conclusive: Boolean,
)
