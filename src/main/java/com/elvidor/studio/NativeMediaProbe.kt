/*
 * Reads media metadata and decodes a time range of audio to PCM using MediaExtractor and
 * MediaCodec. probe folds every track's format into a flat map, while extractAudio feeds
 * compressed samples from the first audio track to a decoder and collects interleaved float
 * samples. It returns them as base64 little-endian float32 bytes. Both open the source through
 * setSource and release the extractor in a finally block, and appendPcm converts each decoder
 * output buffer.
 */
package com.elvidor.studio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/**
 * MediaCodec-based probe + raw PCM extraction.
 */
object NativeMediaProbe {

    /**
     * Duration is the largest KEY_DURATION over all tracks, so a 10 s video track and a 10.2 s
     * audio track give 10.2. Width, height and fps come from the last video track seen, and fps
     * stays 30.0 with no video track or no frame-rate key.
     */
    @Suppress("DEPRECATION")
    fun probe(context: Context, filePath: String): Map<String, Any?> {
        val extractor = MediaExtractor()
        try {
            setSource(context, extractor, filePath)
            var durationUs = 0L
            var width = 0
            var height = 0
            var fps = 30.0
            var hasAudio = false
            val trackCount = extractor.trackCount
            for (i in 0 until trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = max(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                }
                if (mime.startsWith("video/")) {
                    width = format.getInteger(MediaFormat.KEY_WIDTH)
                    height = format.getInteger(MediaFormat.KEY_HEIGHT)
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // The frame rate may be stored as an int or a float; getInteger throws on
                        // a float, and the catch reads it with getFloat.
                        fps = try {
                            format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
                        } catch (_: Exception) {
                            format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
                        }
                    }
                }
                if (mime.startsWith("audio/")) {
                    hasAudio = true
                }
            }
            return mapOf(
                "durationSec" to durationUs / 1_000_000.0,
                "width" to width,
                "height" to height,
                "fps" to fps,
                "hasAudio" to hasAudio,
                "nativeEngine" to "mediacodec",
            )
        } finally {
            extractor.release()
        }
    }

    /**
     * Throws IllegalStateException when no track has an audio/ MIME type; only the first such
     * track is decoded.
     */
    @Suppress("DEPRECATION")
    fun extractAudio(
        context: Context,
        filePath: String,
        startTimeSec: Double,
        endTimeSec: Double,
    ): Map<String, Any?> {
        val extractor = MediaExtractor()
        try {
            setSource(context, extractor, filePath)
            var audioIndex = -1
            var bestFormat: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                if (format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    audioIndex = i
                    bestFormat = format
                    break
                }
            }
            if (audioIndex < 0 || bestFormat == null) {
                throw IllegalStateException("no audio track")
            }
            val mime = bestFormat.getString(MediaFormat.KEY_MIME) ?: throw IllegalStateException("audio mime")
            val sampleRate = bestFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = bestFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            extractor.selectTrack(audioIndex)
            // A negative start is clamped to 0, and an end not after the start means decode to the
            // end of the stream. Start 2.5 and end 4.0 give 2_500_000 and 4_000_000, while end 0.0
            // gives Long.MAX_VALUE.
            val startUs = (startTimeSec.coerceAtLeast(0.0) * 1_000_000).toLong()
            val endUs = if (endTimeSec > startTimeSec) (endTimeSec * 1_000_000).toLong() else Long.MAX_VALUE
            // The previous sync frame can lie before startUs; outputs earlier than startUs are
            // dropped by the presentation-time check below.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val codec = MediaCodec.createDecoderByType(mime)
            // The decoder is released on every path, so a failed configure or decode does not
            // keep it.
            try {
                codec.configure(bestFormat, null, null, 0)
                codec.start()
                // The initial capacity fits about 8 seconds, e.g. 2 × 44_100 × 8 = 705_600 floats.
                val chunks = ArrayList<Float>(max(1, channels) * sampleRate * 8)
                // Stop after roughly 480 seconds of decoded samples
                val maxSamples = max(1, channels) * sampleRate * 480
                val bufferInfo = MediaCodec.BufferInfo()
                var sawEnd = false
                var inputEnded = false
                // Each pass offers at most one input sample and drains at most one output buffer;
                // negative indices from the 10 ms dequeues are skipped until the next pass.
                while (!sawEnd && chunks.size < maxSamples) {
                    if (!inputEnded) {
                        val inIndex = codec.dequeueInputBuffer(10_000)
                        if (inIndex >= 0) {
                            val inputBuffer = codec.getInputBuffer(inIndex)!!
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            val presentationTime = extractor.sampleTime
                            // End of stream is queued once the extractor runs dry or the next
                            // sample starts past endUs, so the decoder flushes and later emits
                            // BUFFER_FLAG_END_OF_STREAM.
                            if (sampleSize < 0 || presentationTime > endUs) {
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEnded = true
                            } else {
                                codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val outIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000)
                    if (outIndex >= 0) {
                        val outputBuffer = codec.getOutputBuffer(outIndex)
                        if (outputBuffer != null && bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= startUs) {
                            appendPcm(outputBuffer, bufferInfo, codec.outputFormat, chunks)
                        }
                        // Every dequeued output buffer goes back to the codec, including skipped
                        // ones, or the decoder runs out of buffers.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            sawEnd = true
                        }
                    }
                }
                // The PCM follows the decoder's output format, whose rate and channel count can
                // differ from the track's, as with HE-AAC.
                val decoded = codec.outputFormat
                codec.stop()
                // Four bytes per float: one second of 44.1 kHz stereo is 88_200 samples and
                // 352_800 bytes.
                val bytes = ByteArray(chunks.size * 4)
                val wrap = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                for (s in chunks) {
                    wrap.putFloat(s)
                }
                return mapOf(
                    "pcmBase64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                    "byteLength" to bytes.size,
                    "sampleRate" to decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    "channels" to decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                )
            } finally {
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Appends the samples in the decoder's valid window to out, still interleaved by channel;
     * 16-bit is assumed when the format names no encoding.
     */
    private fun appendPcm(
        buf: ByteBuffer,
        info: MediaCodec.BufferInfo,
        format: MediaFormat,
        out: ArrayList<Float>,
    ) {
        buf.position(info.offset)
        buf.limit(info.offset + info.size)
        val pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            format.getInteger(MediaFormat.KEY_PCM_ENCODING)
        } else {
            AudioFormat.ENCODING_PCM_16BIT
        }
        when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_FLOAT -> {
                val floatBuf = buf.order(ByteOrder.nativeOrder()).asFloatBuffer()
                val n = floatBuf.remaining()
                val tmp = FloatArray(n)
                floatBuf.get(tmp)
                for (s in tmp) out.add(s)
            }
            AudioFormat.ENCODING_PCM_8BIT -> {
                while (buf.hasRemaining()) {
                    // Unsigned 8-bit with 128 as silence: 0 maps to -1.0, 128 to 0.0 and 255 to
                    // 0.9921875.
                    out.add(((buf.get().toInt() and 0xFF) - 128) / 128f)
                }
            }
            else -> {
                val shortBuf = buf.order(ByteOrder.nativeOrder())
                while (shortBuf.remaining() >= 2) {
                    // Signed 16-bit divided by 32768: -32768 maps to -1.0 and 32767 to about
                    // 0.99997; a trailing odd byte is left unread.
                    out.add(shortBuf.short / 32768f)
                }
            }
        }
    }

    /**
     * Strings starting with content: or file: are parsed as URIs and opened through the Context
     * overload; anything else goes to the path overload unchanged.
     */
    private fun setSource(context: Context, extractor: MediaExtractor, filePath: String) {
        when {
            filePath.startsWith("content:") -> {
                extractor.setDataSource(context, Uri.parse(filePath), null)
            }
            filePath.startsWith("file:") -> {
                extractor.setDataSource(context, Uri.parse(filePath), null)
            }
            else -> {
                extractor.setDataSource(filePath)
            }
        }
    }
}
