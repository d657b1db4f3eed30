/*
 * Drives the bridge's media methods against small clips built by StubClip. It covers probing and
 * audio extraction from a picked content URI and from a plain path, decoding by path, by catalog
 * name and by ingest upload, and exporting RGBA frames with float audio. Clips are 4×2 at 10 fps
 * with one second of 8 kHz mono audio, unless a test drops the audio (sampleRate 0) or the video
 * (width 0, no frames). Decoded frames come back as binary messages read by pullAll. Exports are
 * checked by searching the written file for the expected NV12 and PCM bytes.
 */
package com.elvidor.studio

import android.util.Base64
import com.elvidor.studio.stubs.StubClip
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /** A 4×2 NV12 frame of one colour. */
    private fun frame(y: Int, u: Int, v: Int) = ByteArray(8) { y.toByte() } + byteArrayOf(u.toByte(), v.toByte(), u.toByte(), v.toByte())
    /**
     * Each frame is 12 bytes: eight Y samples for the 4×2 luma plane, then one U,V pair per 2×2
     * block, two pairs in all.
     */
    private val red = frame(81, 90, 239)
    private val white = frame(235, 128, 128)

    /** One second of 8 kHz mono PCM: sample k is k % 100 × 100. */
    private val pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // 8000 two-byte samples fill the 16000-byte buffer. Values run 0, 100, …, 9900 and repeat
        // every 100 samples.
        for (k in 0 until 8000) putShort((k % 100 * 100).toShort())
    }.array()

    /**
     * Probe reports the 2 and the 10 passed here as height and fps. A sample rate of 0 also drops
     * the PCM, so the clip has no audio track.
     */
    private fun clip(vararg frames: ByteArray, sampleRate: Int = 8000, width: Int = 4) =
        StubClip.encode(width, 2, 10, frames.toList(), sampleRate, 1, if (sampleRate > 0) pcm else ByteArray(0))

    /**
     * Writes the bytes and returns the same File, so it can be chained.
     */
    private fun File.with(bytes: ByteArray) = apply { writeBytes(bytes) }

    @Test
    fun probeAndExtractAudioReadTheClip() {
        // The provider must be registered before the activity resolves the content URI.
        Robolectric.setupContentProvider(PickedMedia::class.java, PickedMedia.AUTHORITY)
        Studio().use { studio ->
            val uri = PickedMedia.add(studio.activity, "both.clip", clip(red, red, white))
            studio.connect().use { bridge ->
                val probe = bridge.result("probe", mapOf("filePath" to uri.toString()))
                // Duration is 1.0 s, the audio's 8000 samples at 8000 Hz, not the 0.3 s of the
                // three video frames.
                assertEquals(1.0, probe.getDouble("durationSec"), 1e-9)
                assertEquals(4, probe.getInt("width"))
                assertEquals(2, probe.getInt("height"))
                assertEquals(10.0, probe.getDouble("fps"), 1e-9)
                assertTrue(probe.getBoolean("hasAudio"))

                // An end of 0 returns the whole track: 8000 samples as 4-byte floats make 32000
                // bytes.
                val whole = bridge.result("extractAudio", mapOf("filePath" to uri.toString(), "startTimeSec" to 0, "endTimeSec" to 0))
                assertEquals(32000, whole.getInt("byteLength"))
                assertEquals(8000, whole.getInt("sampleRate"))
                assertEquals(1, whole.getInt("channels"))
                // Samples come in 2048-sample buffers: the span 0.5-0.75 s is the buffer that starts at 0.512 s.
                val span = bridge.result("extractAudio", mapOf("filePath" to uri.toString(), "startTimeSec" to 0.5, "endTimeSec" to 0.75))
                val floats = ByteBuffer.wrap(Base64.decode(span.getString("pcmBase64"), Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                // Buffers start at samples 0, 2048, 4096 and 6144, which is 0, 0.256, 0.512 and
                // 0.768 s. Only 0.512 falls within 0.5–0.75, so 2048 floats arrive.
                assertEquals(2048, floats.remaining())
                // The first float is sample 4096: 4096 % 100 = 96, times 100 gives 9600, scaled by
                // 1/32768.
                assertEquals(4096 % 100 * 100 / 32768f, floats.get(0), 0f)

                // This video-only clip is reached by a plain file path rather than a content URI.
                val silent = File(studio.activity.cacheDir, "video-only.clip").with(clip(red, sampleRate = 0))
                assertEquals("no audio track", bridge.error("extractAudio", mapOf("filePath" to silent.path, "startTimeSec" to 0, "endTimeSec" to 1)))
                assertFalse(bridge.result("probe", mapOf("filePath" to silent.path)).getBoolean("hasAudio"))
            }
        }
    }

    /** Pulls frames until done; checks each RTSD packet and returns the first pixel of each. */
    private fun Bridge.pullAll(): List<List<Int>> = generateSequence {
        // Each decodePull reply either says done or gives ptsSec. Each frame also arrives as one
        // binary message, taken from the queue in order.
        val pulled = result("decodePull")
        if (pulled.getBoolean("done")) return@generateSequence null
        val packet = ByteBuffer.wrap(binaries.take()).order(ByteOrder.LITTLE_ENDIAN)
        // The header holds the magic at 0, width at 4, height at 8 and the f64 timestamp in
        // microseconds at 12. RGBA starts at 20, so a 4×2 frame is 20 + 32 = 52 bytes.
        assertEquals(NativeDecodeSession.MAGIC_RTSD, packet.getInt(0))
        assertEquals(listOf(4, 2), listOf(packet.getInt(4), packet.getInt(8)))
        // ptsSec × 10^6 must equal the packet's microsecond timestamp.
        assertEquals(pulled.getDouble("ptsSec") * 1e6, packet.getDouble(12), 1e-6)
        assertEquals(20 + 4 * 2 * 4, packet.capacity())
        (20 until 24).map { packet.get(it).toInt() and 0xff }
    }.toList()

    @Test
    fun decodeByPathByCatalogNameAndByIngest() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val path = File(studio.activity.cacheDir, "run.clip").with(clip(red, white, red))
            // A plain path opens directly, so no ingest upload is expected.
            val opened = bridge.result("decodeStart", mapOf("filePath" to path.path))
            assertFalse(opened.getBoolean("ingest"))
            // Three frames at 10 fps give 0.3 s.
            assertEquals(listOf(4, 2, 10.0, 0.3), listOf(opened.getInt("width"), opened.getInt("height"), opened.getDouble("fps"), opened.getDouble("durationSec")))
            // The NV12 red converts to 253, 0, 0 and the white to full 255s, both with opaque
            // alpha.
            val redPixel = listOf(253, 0, 0, 255)
            val whitePixel = listOf(255, 255, 255, 255)
            assertEquals(listOf(redPixel, whitePixel, redPixel), bridge.pullAll())
            // After close, decodePull fails until a new decodeStart.
            bridge.result("decodeClose")
            assertEquals("decode session not started", bridge.error("decodePull"))

            // This clip is first copied into the catalog, then opened by name and size with an
            // empty filePath.
            val cached = clip(white, white, sampleRate = 0)
            bridge.result("copyPrepare", mapOf("name" to "cached.clip", "size" to cached.size))
            bridge.sendBinary(packet(NativeDlapHttp.MAGIC_RTSC, cached, 0))
            bridge.result("copyFinish")
            bridge.result("decodeStart", mapOf("filePath" to "", "fileName" to "cached.clip", "fileSize" to cached.size))
            assertEquals(listOf(whitePixel, whitePixel), bridge.pullAll())

            // With byteLength set, decodeStart waits for RTSI packets instead of opening a file.
            // The clip is split at byte 100 across two packets, whose header word is 0 and then 1.
            val ingested = clip(red, red, red, red, red, red)
            val start = mapOf("fileName" to "ingest.clip", "fileSize" to ingested.size, "byteLength" to ingested.size)
            assertTrue(bridge.result("decodeStart", start).getBoolean("ingest"))
            bridge.sendBinary(packet(NativeDecodeSession.MAGIC_RTSI, ingested.copyOf(100), 0))
            bridge.sendBinary(packet(NativeDecodeSession.MAGIC_RTSI, ingested.copyOfRange(100, ingested.size), 1))
            // decodeOpen runs once the upload is complete; six frames at 10 fps give 0.6 s.
            assertEquals(0.6, bridge.result("decodeOpen").getDouble("durationSec"), 1e-9)
            assertEquals(List(6) { redPixel }, bridge.pullAll())
            // The uploaded file is kept: resolving it by name and size gives a path holding the
            // exact bytes.
            val kept = bridge.result("mediaResolve", mapOf("name" to "ingest.clip", "size" to ingested.size)).getString("path")
            assertArrayEquals(ingested, File(kept).readBytes())

            // No frames and a width of 0 give an audio-only clip, which decodeStart refuses.
            File(studio.activity.cacheDir, "audio-only.clip").with(clip(sampleRate = 8000, width = 0)).let {
                assertEquals("no video track", bridge.error("decodeStart", mapOf("filePath" to it.path)))
            }
            // With neither filePath nor byteLength, decodeStart fails, and decodeOpen then finds
            // no ingest file.
            assertEquals("decode needs filePath or byteLength", bridge.error("decodeStart", mapOf("fileName" to "nowhere.clip")))
            assertEquals("no ingest file", bridge.error("decodeOpen"))
        }
    }

    /** An RTSF frame: magic, width, height, f64 timestamp in µs, then RGBA. */
    private fun rgbaFrame(w: Int, h: Int, ts: Double, r: Int, g: Int, b: Int): ByteArray =
        ByteBuffer.allocate(20 + w * h * 4).order(ByteOrder.LITTLE_ENDIAN).putInt(0x52545346).putInt(w).putInt(h).putDouble(ts)
            .apply { repeat(w * h) { put(r.toByte()).put(g.toByte()).put(b.toByte()).put(-1) } }.array()

    /**
     * Checks every start from `from` up to size - part.size. An empty range, as when part is
     * longer than the array, yields -1.
     */
    private fun ByteArray.indexOf(part: ByteArray, from: Int = 0) =
        (from..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    @Test
    fun exportWritesTheConvertedFramesAndAudio() = Studio().use { studio ->
        lateinit var out: File
        // The output is read only after the bridge closes, hence the lateinit out above.
        studio.connect().use { bridge ->
            // Robolectric's folders lie under /tmp/, where the session writes to its own file in the cache.
            val start = mapOf(
                "outputPath" to "/tmp/lap.mp4", "width" to 16, "height" to 16, "bitrate" to 4_000_000, "codec" to "avc1.640028",
                "encoderName" to "", "audioChannels" to 1, "audioSampleRate" to 8000,
            )
            // Width 15 is refused while 16 is accepted, and a content URI with no provider behind
            // it cannot be opened.
            assertEquals("invalid export size", bridge.error("exportStart", start + ("width" to 15)))
            assertEquals("unable to open export destination", bridge.error("exportStart", start + ("outputPath" to "content://studio.missing/lap.mp4")))
            bridge.result("exportStart", start)
            bridge.sendBinary(rgbaFrame(16, 16, 0.0, 255, 0, 0))
            bridge.sendBinary(rgbaFrame(16, 16, 33_333.0, 255, 0, 0))
            // The 8×8 frame does not match the 16×16 session, and only two frames are counted.
            bridge.sendBinary(rgbaFrame(8, 8, 66_666.0, 255, 0, 0))
            val audio = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(-1f).putFloat(2f).putFloat(0f).array()
            // The header words 8000, 1 and 16 match audioSampleRate, audioChannels and the body
            // length. The body holds four float32 samples.
            bridge.sendBinary(packet(0x52545341, audio, 8000, 1, audio.size))
            val done = bridge.result("exportFinish")
            assertTrue(done.getBoolean("success"))
            assertEquals(2, done.getInt("frames"))
            out = File(done.getString("outputPath"))
            // Despite the requested outputPath, the file lands directly in cacheDir, and the
            // reported size matches the file.
            assertEquals(studio.activity.cacheDir, out.parentFile)
            assertEquals(out.length(), done.getLong("fileSize"))
        }
        val written = out.readBytes()
        // Red as 16×16 NV12: 256 Y bytes of 81, then 128 bytes alternating U 90 and V 239.
        val nv12 = ByteArray(256) { 81 } + ByteArray(128) { if (it % 2 == 0) 90 else 239.toByte() }
        // Both frames are stored back to back from offset 0, with nothing between them.
        assertEquals(0, written.indexOf(nv12))
        assertEquals(nv12.size, written.indexOf(nv12, nv12.size))
        // The expected samples are 16384, -32767, 32767 and 0 as little-endian int16. That fits
        // clamping to ±1 and scaling by 32767 with rounding: 0.5 → 0x4000, -1 → 0x8001, 2 →
        // 0x7fff. They must come after both frames.
        assertTrue(written.indexOf(byteArrayOf(0x00, 0x40, 0x01, 0x80.toByte(), 0xff.toByte(), 0x7f, 0, 0)) >= 2 * nv12.size)
    }
}
