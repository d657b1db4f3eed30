package com.elvidor.studio

/**
 * Result of an OTA eligibility check; reason defaults to null.
 */
data class OtaEligibilityResult(
    val eligible: Boolean,
    val packaged: Boolean,
    val signatureKind: String,
    val licenseOk: Boolean,
    val isTrial: Boolean,
    val trialSecondsRemaining: Int,
    val activeVersion: String,
    val bundleVersion: String,
    val supportsOtaOverlay: Boolean,
    val reason: String? = null,
)
