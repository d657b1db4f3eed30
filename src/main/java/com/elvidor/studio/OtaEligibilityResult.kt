/*
 * Holds the result of an OTA eligibility check as immutable flags, with a reason that defaults to
 * null.
 */
package com.elvidor.studio

data class OtaEligibilityResult(
    val eligible: Boolean,
    val nativeOta: Boolean,
    val buildKind: String,
    val tfpNative: Boolean,
    val simEnv: Boolean,
    val integrityLevel: Int,
    val activeVersion: String,
    val bundleVersion: String,
    val restrictionsClean: Boolean,
    val reason: String? = null,
)
