/*
 * Stand-in for the device's media framework (Robolectric's MediaExtractor knows no file and its
 * codecs pass bytes through in 512-byte buffers). A clip of the stand-in's own format, StubClip,
 * holds raw NV12 frames and 16-bit PCM; whenever the app opens a clip, by path or by content URI,
 * ShadowClipExtractor registers its tracks with Robolectric's extractor, sizes the pass-through
 * video decoder for its frames and reports each sample's real time. StubMedia.install adds the
 * pass-through AAC decoder and lists a pass-through AVC encoder (with its colour formats) and an AAC
 * one, so an export writes the converted NV12 and PCM.
 */
package com.elvidor.studio.stubs

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * "STUBCLIP", then u32 LE width, height, fps, frame count, sample rate and channels, then the
 * frames (width × height × 3/2 bytes of NV12 each), then interleaved 16-bit LE PCM to the end.
 * A zero width leaves out the video track, a zero sample rate or channel count the audio track.
 */
class StubClip(
    val width: Int,
    val height: Int,
    val fps: Int,
    val sampleRate: Int,
    val channels: Int,
    val video: ByteArray,
    val audio: ByteArray,
) {
    val frameBytes get() = width * height * 3 / 2

    /** The tracks as the extractor lists them: video first, then audio. */
    fun tracks(): List<Pair<MediaFormat, ByteArray>> = buildList {
        if (width > 0 && height > 0 && fps > 0) {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            format.setLong(MediaFormat.KEY_DURATION, video.size.toLong() / frameBytes * 1_000_000L / fps)
            add(format to video)
        }
        if (sampleRate > 0 && channels > 0) {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
            format.setLong(MediaFormat.KEY_DURATION, audio.size.toLong() / (2 * channels) * 1_000_000L / sampleRate)
            add(format to audio)
        }
    }

    /** Time of the sample that starts at byte [position] of a track, or -1 past its end. */
    fun timeUs(format: MediaFormat, size: Int, position: Int): Long = when {
        position >= size -> -1L
        format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") -> position.toLong() / frameBytes * 1_000_000L / fps
        else -> position.toLong() / (2 * channels) * 1_000_000L / sampleRate
    }

    companion object {
        private const val MAGIC = "STUBCLIP"
        private const val HEADER = 32

        fun encode(width: Int, height: Int, fps: Int, frames: List<ByteArray>, sampleRate: Int, channels: Int, pcm: ByteArray): ByteArray {
            val header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN).put(MAGIC.toByteArray(Charsets.US_ASCII))
            intArrayOf(width, height, fps, frames.size, sampleRate, channels).forEach { header.putInt(it) }
            return frames.fold(header.array()) { acc, frame -> acc + frame } + pcm
        }

        /** The clip, or null when the bytes are not one. */
        fun read(input: InputStream): StubClip? {
            val bytes = input.use { it.readBytes() }
            if (bytes.size < HEADER || String(bytes, 0, 8, Charsets.US_ASCII) != MAGIC) return null
            val header = ByteBuffer.wrap(bytes, 8, HEADER - 8).order(ByteOrder.LITTLE_ENDIAN)
            // width, height, fps, frame count, sample rate, channels
            val v = IntArray(6) { header.int }
            val videoEnd = HEADER + v[0] * v[1] * 3 / 2 * v[3]
            return StubClip(v[0], v[1], v[2], v[4], v[5], bytes.copyOfRange(HEADER, videoEnd), bytes.copyOfRange(videoEnd, bytes.size))
        }
    }
}

@Implements(MediaExtractor::class)
class ShadowClipExtractor : ShadowMediaExtractor() {
    private var tracks: List<Pair<MediaFormat, ByteArray>> = emptyList()
    private var clip: StubClip? = null

    @Implementation
    override fun setDataSource(path: String) =
        open(DataSource.toDataSource(path), { File(path).inputStream() }) { super.setDataSource(path) }

    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) =
        open(DataSource.toDataSource(context, uri, headers), { context.contentResolver.openInputStream(uri)!! }) {
            super.setDataSource(context, uri, headers)
        }

    @Implementation
    protected fun getSampleTime(): Long {
        val track = ReflectionHelpers.getField<Int>(this, "selectedTrackIndex")
        val current = clip ?: return -1L
        if (track < 0) return -1L
        val position = ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")[track]
        val (format, samples) = tracks[track]
        return current.timeUs(format, samples.size, position)
    }

    /** Registers the clip's tracks for [source] alone, then lets Robolectric's extractor open it. */
    private fun open(source: DataSource, input: () -> InputStream, superOpen: () -> Unit) {
        val opened = try {
            StubClip.read(input())
        } catch (_: Exception) {
            null
        }
        synchronized(ShadowClipExtractor::class.java) {
            ShadowMediaExtractor.reset()
            clip = opened
            tracks = opened?.tracks().orEmpty()
            tracks.forEach { (format, samples) -> ShadowMediaExtractor.addTrack(source, format, samples) }
            if (opened != null && opened.frameBytes > 0) {
                ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough(opened.frameBytes))
            }
            superOpen()
        }
    }
}

object StubMedia {
    /** Largest export frame the stand-in encoder takes: 1920×1088 NV12. */
    private const val MAX_VIDEO_FRAME = 1920 * 1088 * 3 / 2

    fun install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough(MAX_VIDEO_FRAME))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough(AUDIO_BUFFER))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough(AUDIO_BUFFER))
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("stub.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(true)
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
                        .build(),
                )
                .build(),
        )
    }
}

/** PCM in 4 KiB buffers: whole 16-bit frames for one to four channels. */
private const val AUDIO_BUFFER = 4096

private fun passThrough(size: Int) =
    ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) }
