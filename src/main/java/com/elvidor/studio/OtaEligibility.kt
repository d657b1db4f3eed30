/*
 * Decides whether over-the-air updates are allowed, returning an OtaEligibilityResult that carries
 * OtaStore's bundled and active versions. A non-blank BuildConfig.DEV_WEB_URL makes it ineligible
 * with reason "dev url override"; otherwise it is eligible, with the remaining flags fixed in both
 * cases.
 */
package com.elvidor.studio

import android.content.Context
import android.content.pm.ApplicationInfo

object OtaEligibility {
    fun check(context: Context): OtaEligibilityResult {
        val bundle = OtaStore.bundleVersion()
        val active = OtaStore.readActiveVersion(context)
        if (BuildConfig.DEV_WEB_URL.isNotBlank()) {
            return OtaEligibilityResult(
                eligible = false, nativeOta = true, buildKind = signatureKind(context),
                tfpNative = false, simEnv = false, integrityLevel = 0,
                activeVersion = active, bundleVersion = bundle,
                restrictionsClean = true, reason = "dev url override",
            )
        }
        return OtaEligibilityResult(
            eligible = true, nativeOta = true, buildKind = signatureKind(context),
            tfpNative = false, simEnv = false, integrityLevel = 0,
            activeVersion = active, bundleVersion = bundle, restrictionsClean = true,
        )
    }
    /**
     * Debuggable builds report "developer", all others "store".
     */
    private fun signatureKind(context: Context): String =
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "developer" else "store"
}
