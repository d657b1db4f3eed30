/*
 * Checks the shell's pure rules by direct calls: web pack parsing and path normalisation, OTA
 * version ordering, origin checks, bootstrap escaping and DER-to-raw signature conversion. It then
 * drives one live WebSocket through a Studio bridge to check frame reassembly, ping answers and a
 * 70,000-byte binary copy. The v2 helper rebuilds a pack made by webPack, so both formats are read
 * from the same entries.
 */
package com.elvidor.studio

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /** The same entries as a v2 pack: the data section is one raw deflate stream. */
    private fun v2(v1: ByteArray, dataStart: Int): ByteArray {
        // Deflater with nowrap set to true writes raw deflate, with no zlib header or checksum. It
        // runs at level 9 over everything from dataStart to the end.
        val deflated = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out, Deflater(9, true)).use { it.write(v1, dataStart, v1.size - dataStart) }
        }.toByteArray()
        // The first dataStart bytes are the v1 header plus the entry table. The magic becomes
        // RTSPACK2 and the u32 at offset 8 becomes 2.
        val head = ByteBuffer.wrap(v1.copyOf(dataStart)).order(ByteOrder.LITTLE_ENDIAN)
        head.put(0, "RTSPACK2".toByteArray()).putInt(8, 2)
        // v2 offsets index the inflated data, and the header gains one u64.
        val entries = head.array().copyOfRange(20, dataStart)
        // entries.size - 16 is the last entry's u64 offset, which is followed by its u64 size.
        // Only that one offset is rebased, which is enough for a single-entry pack; here it
        // becomes 63 - 63 = 0.
        ByteBuffer.wrap(entries).order(ByteOrder.LITTLE_ENDIAN).let { it.putLong(entries.size - 16, it.getLong(entries.size - 16) - dataStart) }
        // The result is the 20-byte header, eight zero bytes, the entry table, then the deflated
        // data.
        return head.array().copyOf(20) + ByteArray(8) + entries + deflated
    }

    @Test
    fun webPackReadsBothFormatsAndRefusesBrokenPacksAndTraversal() {
        // The 20-byte header plus one 43-byte entry (20 + 8 path + 15 mime) puts the body at 63.
        // The 9-byte body ends the pack at 72.
        val v1 = webPack(Triple("a/app.js", "text/javascript", "let x = 1"))
        val dataStart = v1.size - 9
        for (pack in listOf(v1, v2(v1, dataStart))) {
            // The leading slash and the "." segment must be normalised away in both formats.
            val hit = WebPack.parse(pack)!!.open("/./a/app.js")!!
            assertEquals("text/javascript", hit.mime)
            assertEquals("let x = 1", String(hit.bytes))
        }
        // Dropping one byte leaves the entry's body running past the end of the pack.
        assertNull(WebPack.parse(v1.copyOf(v1.size - 1)))
        // Three more packs are refused: a v1 layout labelled version 2 at offset 8, a v2 pack
        // whose deflate stream is cut short, and a pack whose magic is altered at byte 3.
        assertNull(WebPack.parse(v1.copyOf().also { it[8] = 2 }))
        assertNull(WebPack.parse(v2(v1, dataStart).let { it.copyOf(it.size - 4) }))
        assertNull(WebPack.parse(v1.copyOf().also { it[3] = 'X'.code.toByte() }))
        // The pack parses, but a path that climbs with .. yields no entry.
        assertNull(WebPack.parse(v1)!!.open("a/../secret"))
        assertEquals("index.html", WebPack.normalize("/"))
    }

    @Test
    fun otaVersionsCompareByNumericParts() {
        // Parts compare as numbers, so 1.10 beats 1.9. 1.4.0 ties 1.4 rather than beating it.
        assertTrue(OtaStore.isNewerVersion("1.4.1", "1.4"))
        assertTrue(OtaStore.isNewerVersion("1.10", "1.9"))
        assertFalse(OtaStore.isNewerVersion("1.4.0", "1.4"))
        // A suffixed part must not make 1.5-beta newer than 1.4. An empty OTA version never wins
        // over 1.4.0.
        assertFalse(OtaStore.isNewerVersion("1.5-beta", "1.4"))
        assertFalse(OtaStore.shouldPreferOta("", "1.4.0"))
    }

    @Test
    fun originsAndBootstrapFollowTheAppHosts() {
        // Allowed: the app host with a trailing slash or an explicit :443, loopback and localhost
        // over http, and a blank origin.
        for (origin in listOf("https://shell.rts-studio.example/", "https://shell.rts-studio.example:443", "http://127.0.0.1:5173", " ", "http://localhost")) {
            assertTrue(origin, MainActivity.originAllowed(origin))
        }
        // Refused: names that merely begin with an allowed host, and the literal string null.
        for (origin in listOf("https://127.0.0.1.evil.example", "https://shell.rts-studio.example.evil", "http://localhost.evil", "null")) {
            assertFalse(origin, MainActivity.originAllowed(origin))
        }
        // The quote and backslash in a"b\ must come out escaped inside the JS string literal. No
        // port assignment appears without a port, nor with port 4000 and an empty fourth argument.
        val script = MainActivity.bootstrapScript("a\"b\\", "1.4.0")
        assertTrue(script, script.contains("__RTS_DIST_SOURCE__=\"a\\\"b\\\\\";"))
        assertFalse(script.contains("__NATIVE_WS_PORT"))
        assertFalse(MainActivity.bootstrapScript("bundle", "1.4.0", 4000, "").contains("__NATIVE_WS_PORT"))
    }

    @Test
    fun derSignaturesBecomeFixedSizeRs() {
        // r is a 0x00 pad byte then 32 bytes of 0x80; DER needs the pad because 0x80 has the sign
        // bit set. s is 31 bytes of 0x01, one short of 32.
        val r = ByteArray(33) { if (it == 0) 0 else 0x80.toByte() }
        val s = ByteArray(31) { 1 }
        // The SEQUENCE tag 0x30 has a short-form length of 68 = 2 + 33 + 2 + 31, followed by two
        // INTEGERs, each as tag 2, length, value.
        val der = byteArrayOf(0x30, (4 + r.size + s.size).toByte(), 2, r.size.toByte()) + r + byteArrayOf(2, s.size.toByte()) + s
        val raw = OtaAttest.derToRawP256(der)
        // The raw form is r then s, each exactly 32 bytes: r loses its pad byte and s gains one
        // leading zero.
        assertArrayEquals(r.copyOfRange(1, 33), raw.copyOf(32))
        assertArrayEquals(ByteArray(1) + s, raw.copyOfRange(32, 64))
        // The same content with the long-form length 0x81 0x44 must give the same 64 bytes.
        val longForm = byteArrayOf(0x30, 0x81.toByte(), (4 + r.size + s.size).toByte(), 2, r.size.toByte()) + r + byteArrayOf(2, s.size.toByte()) + s
        assertArrayEquals(raw, OtaAttest.derToRawP256(longForm))
    }

    @Test
    fun webSocketJoinsFragmentsAnswersPingsAndCarriesLargeFrames() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val request = JSONObject().put("id", 99).put("method", "mediaList").toString()
            // The JSON request goes out as two text frames, the first not final. A reply for id 99
            // shows the server joined them.
            bridge.socket.sendText(request.substring(0, 10), false).join()
            bridge.socket.sendText(request.substring(10), true).join()
            assertTrue(bridge.await(99).getBoolean("ok"))
            // The pong must echo the ping payload.
            bridge.socket.sendPing(ByteBuffer.wrap("beat".toByteArray())).join()
            assertEquals("beat", String(bridge.pongs.poll(5, TimeUnit.SECONDS)!!))

            // 70,000 is above 65,535, so this frame needs the 64-bit extended payload length of
            // RFC 6455 framing.
            val big = ByteArray(70_000) { (it % 251).toByte() }
            bridge.result("copyPrepare", mapOf("name" to "big.mp4", "size" to big.size))
            // A packet with a different magic comes before the copy, and the copy must still
            // arrive byte for byte.
            bridge.sendBinary(packet(0x0BADF00D, ByteArray(4)))
            bridge.sendBinary(packet(NativeDlapHttp.MAGIC_RTSC, big, 0))
            bridge.result("copyFinish")
            val read = bridge.result("mediaRead", mapOf("name" to "big.mp4", "size" to big.size, "offset" to 0, "length" to big.size))
            assertArrayEquals(big, Base64.decode(read.getString("base64"), Base64.DEFAULT))
        }
    }
}
