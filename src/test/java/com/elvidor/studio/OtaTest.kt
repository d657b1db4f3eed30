/*
 * Robolectric tests of OTA web packs, eligibility and attestation, sent as bridge requests through
 * the Studio harness. A pack is staged in two Base64 pieces through otaStage, then otaFinalize
 * checks its SHA-256 hex digest, version and kind before the WebView serves it. The tests cover a
 * refused digest, a full pack and an overlay that falls back to the bundled files, clearing back
 * to the bundle, and refusals for a foreign staging path, an unknown kind and a pack not newer
 * than the bundle. The attestation test rebuilds the reported P-256 key from its x and y parts and
 * verifies a signed challenge with the standard Java security API.
 */
package com.elvidor.studio

import android.util.Base64
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    /**
     * Each Triple is a path, a MIME type and a body, which webPack packs together.
     */
    private val page = Triple("index.html", "text/html", "<html><head></head><body>OTA page</body></html>")
    private val script = Triple("assets/app.js", "text/javascript", "console.log('ota')")

    /** Stages [pack] in two pieces, the way the page sends a large one. */
    private fun Bridge.stage(pack: ByteArray) {
        // half rounds down; the first piece truncates and the second appends, and each reply gives
        // the total staged so far.
        val half = pack.size / 2
        val first = mapOf("path" to OtaStore.STAGING_TOKEN, "base64" to b64(pack.copyOf(half)), "append" to false)
        assertEquals(half, result("otaStage", first).getInt("size"))
        val rest = mapOf("path" to OtaStore.STAGING_TOKEN, "base64" to b64(pack.copyOfRange(half, pack.size)), "append" to true)
        assertEquals(pack.size, result("otaStage", rest).getInt("size"))
    }

    private fun Bridge.finalize(pack: ByteArray, version: String, kind: String) =
        result("otaFinalize", mapOf("sha256" to sha256(pack), "version" to version, "kind" to kind))

    @Test
    fun otaInstallServesTheNewerPackUntilCleared() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val full = webPack(page, script)
            bridge.stage(full)
            // A wrong digest is refused with a "sha256 mismatch" message, and the bundled shell
            // page is still served.
            val refused = bridge.error("otaFinalize", mapOf("sha256" to sha256(byteArrayOf(1)), "version" to "1.5.0", "kind" to "full"))
            assertTrue(refused, refused.startsWith("sha256 mismatch"))
            assertTrue(studio.page().contains("This is the Studio shell."))

            // Stages the pack again before finalizing it with the correct digest.
            bridge.stage(full)
            assertTrue(bridge.finalize(full, "1.5.0", "full").getBoolean("ok"))
            val html = studio.page()
            // The served page carries the injected marker naming the OTA pack as its source.
            assertTrue(html, html.contains("OTA page") && html.contains("__RTS_DIST_SOURCE__=\"ota-pack\""))
            val js = studio.fetch("https://shell.rts-studio.example/assets/app.js")!!
            assertEquals("text/javascript", js.mimeType)
            assertEquals("utf-8", js.encoding)
            // Pack assets are served as UTF-8 with an immutable one-year cache header.
            assertEquals("public, max-age=31536000, immutable", js.responseHeaders["Cache-Control"])

            // An overlay carries only what changed; the bundled pack supplies the rest.
            val overlay = webPack(script)
            // The overlay holds only the script.
            bridge.stage(overlay)
            assertTrue(bridge.finalize(overlay, "1.6.0", "overlay").getBoolean("ok"))
            assertTrue(studio.page().contains("This is the Studio shell."))
            assertEquals(200, studio.fetch("https://shell.rts-studio.example/assets/app.js")!!.statusCode)
            // The reported web version follows the overlay's 1.6.0.
            assertTrue(studio.page().contains("__RTS_WEB_VERSION__=\"1.6.0\""))

            // Clearing returns to the bundle, where assets/app.js does not exist, so it is 404
            // again.
            bridge.result("otaClear")
            assertTrue(studio.page().contains("__RTS_DIST_SOURCE__=\"bundle\""))
            assertEquals(404, studio.fetch("https://shell.rts-studio.example/assets/app.js")!!.statusCode)
        }
    }

    @Test
    fun otaPackNotNewerThanTheBundleOrOutsideStagingIsNotUsed() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val full = webPack(page)
            // Staging to any path other than the staging token is refused.
            val outside = mapOf("path" to "/sdcard/evil.pack", "base64" to b64(full), "append" to false)
            assertEquals("not the OTA staging path", bridge.error("otaStage", outside))
            bridge.stage(full)
            // The kind "delta" is refused as unsupported.
            val unknownKind = mapOf("sha256" to sha256(full), "version" to "2.0", "kind" to "delta")
            assertEquals("unsupported OTA kind: delta", bridge.error("otaFinalize", unknownKind))
            // The refused kind left the staged pack in place.
            assertTrue(bridge.finalize(full, "1.4.0", "full").getBoolean("ok"))
            assertTrue(studio.page().contains("This is the Studio shell."))
            // The staged file was used up by the successful finalize, so another finalize, here
            // without a kind, reports it missing.
            assertEquals("staged file missing", bridge.error("otaFinalize", mapOf("sha256" to sha256(full), "version" to "2.0")))
        }
    }

    @Test
    fun otaEligibilityReportsTheCheck() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val check = bridge.result("otaEligibility")
            assertTrue(check.getBoolean("eligible") && check.getBoolean("nativeOta") && check.getBoolean("restrictionsClean"))
            assertFalse(check.getBoolean("tfpNative") || check.getBoolean("simEnv"))
            assertEquals("store", check.getString("buildKind"))
            // Level 0 and an empty active version: no OTA pack is installed in this run.
            assertEquals(0, check.getInt("integrityLevel"))
            assertEquals("1.4.0", check.getString("bundleVersion"))
            assertEquals("", check.getString("activeVersion"))
            assertTrue(check.isNull("reason"))
        }
    }

    @Test
    fun attestationSignsWithTheKeyItReports() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val key = bridge.result("attestKey")
            val x = Base64.decode(key.getString("x"), Base64.DEFAULT)
            val y = Base64.decode(key.getString("y"), Base64.DEFAULT)
            // Each coordinate of a P-256 public key is 32 bytes.
            assertEquals(32, x.size)
            assertEquals(32, y.size)
            val challenge = "nonce-42".toByteArray()
            val signature = Base64.decode(bridge.result("attestSign", mapOf("challenge" to b64(challenge))).getString("signature"), Base64.DEFAULT)
            // 64 bytes is r followed by s, 32 each, which the P1363-format verifier below accepts.
            assertEquals(64, signature.size)

            val curve = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            val publicKey = KeyFactory.getInstance("EC").generatePublic(
                ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), curve.getParameterSpec(ECParameterSpec::class.java)),
            )
            val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(publicKey) }
            verifier.update(challenge)
            assertTrue(verifier.verify(signature))
            // The key is the same on a second call.
            assertEquals(key.toString(), bridge.result("attestKey").toString())
            // Signing without a challenge returns an error reply.
            assertTrue(bridge.error("attestSign").isNotEmpty())
        }
    }

    companion object {
        fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
        /**
         * Lowercase hex, two digits per byte: 64 characters for a SHA-256 digest.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
