// Stand-in for the ADP ads SDK's error object (see com.adp.sdk.ADP).
package com.adp.sdk.dto

class AdError(val code: String, val message: String)
