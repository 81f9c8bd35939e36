/*
 * Holds two empty composable lambdas with a BoxScope receiver; invoking either one draws nothing.
 */
package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

val `lambda-1414977459`: @Composable BoxScope.() -> Unit = {}

val `lambda-1829095993`: @Composable BoxScope.() -> Unit = {}
