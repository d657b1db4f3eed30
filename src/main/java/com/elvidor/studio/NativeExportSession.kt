/*
 * Encodes a stream of RGBA video frames and float PCM audio into an MPEG-4 file, using platform
 * MediaCodec encoders and a MediaMuxer. start opens the destination, the muxer and the encoders.
 * handleBinary parses tagged binary packets and routes them to writeVideoFrame or writeAudioChunk,
 * which convert the pixels or samples, queue them into an encoder and drain its encoded output.
 * Drained samples wait in pending lists until every expected track has reported its output format;
 * then the muxer starts and later samples go straight to it. finish signals end of stream, drains
 * both encoders, stops the muxer with a timeout and releases everything.
 */
package com.elvidor.studio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds one export at a time, and start finishes any active session before it opens a new one.
 * start, finish, writeVideoFrame and writeAudioChunk all serialize on lock, so packets may be
 * delivered from any thread.
 */
class NativeExportSession(private val context: Context) {

    companion object {
        private const val TAG = "RTS-Export"
        /**
         * These values are compared with the first little-endian word of a packet: one selects the
         * video-frame path and the other the audio-chunk path.
         */
        private const val MAGIC_RTSF = 0x5254_5346
        private const val MAGIC_RTSA = 0x5254_5341

        /** Maps a codec string to the matching video MIME type, defaulting to AVC. */
        fun mimeFromCodec(codec: String?): String {
            val c = (codec ?: "").lowercase()
            // The checks run in order, so a string naming two codecs, such as "hevc,av1", resolves
            // to HEVC; null and unmatched strings fall through to AVC.
            return when {
                c.contains("hevc") || c.contains("hvc1") || c.contains("hev1") || c.endsWith(":hevc") -> MediaFormat.MIMETYPE_VIDEO_HEVC
                c.contains("vp9") || c.contains("vp09") || c.endsWith(":vp9") -> MediaFormat.MIMETYPE_VIDEO_VP9
                c.contains("av1") || c.contains("av01") || c.endsWith(":av1") -> MediaFormat.MIMETYPE_VIDEO_AV1
                else -> MediaFormat.MIMETYPE_VIDEO_AVC
            }
        }
    }

    private val lock = Any()
    private var active = false
    private var width = 0
    private var height = 0
    /**
     * Row pitch and plane height of the encoder's input buffer, never below width and height; they
     * size nv12 and decide where the chroma data is placed.
     */
    private var stride = 0
    private var sliceHeight = 0
    /**
     * True only when the encoder was configured for fully planar YUV420, which makes
     * writeVideoFrame call rgbaToI420 instead of rgbaToNv12.
     */
    private var planar = false
    /**
     * Reusable conversion buffer of stride*sliceHeight*3/2 bytes, reallocated on each start.
     */
    private var nv12 = ByteArray(0)
    private var videoEncoder: MediaCodec? = null
    private var audioEncoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var pfd: ParcelFileDescriptor? = null
    private var videoTrack = -1
    private var audioTrack = -1
    private var muxerStarted = false
    private var hasAudio = false
    private var audioSampleRate = 48_000
    private var audioChannels = 0
    /**
     * framesWritten counts video samples handed to the muxer, audioFramesWritten counts PCM frames
     * queued and serves as the audio clock, and framesIn counts accepted video packets.
     */
    private var framesWritten = 0L
    private var audioFramesWritten = 0L
    private var framesIn = 0L
    private var outputPath = ""

    /**
     * Hold encoded samples drained before the muxer starts; tryStartMuxer flushes them once the
     * track formats are known.
     */
    private val pendingVideo = ArrayList<EncodedSample>()
    private val pendingAudio = ArrayList<EncodedSample>()

    /**
     * Owns its own copy of the encoded bytes, because the codec output buffer is released right
     * after draining.
     */
    private class EncodedSample(val bytes: ByteArray, val ptsUs: Long, val flags: Int)

    /**
     * Returns null on success or an error message. A failure after the muxer is created runs
     * releaseLocked, which leaves the session inactive.
     */
    fun start(
        outputPath: String,
        width: Int,
        height: Int,
        bitrate: Int,
        codec: String?,
        encoderName: String?,
        audioChannels: Int,
        audioSampleRate: Int,
    ): String? {
        synchronized(lock) {
            if (active) finishLocked()
            // Clearing bit 0 rounds each dimension down to an even number, as 4:2:0 chroma works
            // on pixel pairs; e.g. 1081 becomes 1080.
            val w = width and 1.inv()
            val h = height and 1.inv()
            if (w < 16 || h < 16) return "invalid export size"
            this.width = w
            this.height = h
            // A negative channel count becomes 0, which disables audio; a non-positive sample rate
            // falls back to 48 kHz.
            this.audioChannels = max(0, audioChannels)
            this.audioSampleRate = if (audioSampleRate > 0) audioSampleRate else 48_000
            this.hasAudio = this.audioChannels > 0
            framesWritten = 0
            framesIn = 0
            audioFramesWritten = 0
            muxerStarted = false
            videoTrack = -1
            audioTrack = -1
            // Clearing the formats makes tryStartMuxer wait for this session's encoders to report
            // theirs.
            videoFormat = null
            audioFormat = null
            pendingVideo.clear()
            pendingAudio.clear()

            // A content: URI is opened as a descriptor, kept in pfd for the muxer's lifetime; any
            // other path is written as a file.
            val resolved = resolveOutput(outputPath) ?: return "unable to open export destination"
            this.outputPath = resolved.path
            muxer = try {
                if (resolved.pfd != null) {
                    pfd = resolved.pfd
                    MediaMuxer(resolved.pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                } else {
                    MediaMuxer(resolved.file!!.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                }
            } catch (e: Exception) {
                releaseLocked()
                return e.message ?: "MediaMuxer failed"
            }

            val mime = mimeFromCodec(codec)
            // Opens the named encoder when one is given, otherwise the platform default for the MIME type.
            val venc = try {
                openVideoEncoder(mime, encoderName, w, h, bitrate)
            } catch (e: Exception) {
                releaseLocked()
                return e.message ?: "video encoder failed"
            }
            videoEncoder = venc.codec
            stride = venc.stride
            sliceHeight = venc.sliceHeight
            planar = venc.planar
            // Holds a Y plane of stride×sliceHeight bytes plus half that again for chroma; e.g.
            // stride 1920 and slice height 1088 give 3,133,440 bytes.
            nv12 = ByteArray(stride * sliceHeight * 3 / 2)

            // A failing audio encoder turns the export into video-only instead of failing start,
            // and hasAudio=false lets tryStartMuxer start without an audio format.
            if (hasAudio) {
                try {
                    audioEncoder = openAudioEncoder(this.audioSampleRate, this.audioChannels)
                } catch (e: Exception) {
                    Log.w(TAG, "AAC encoder unavailable, video-only", e)
                    hasAudio = false
                    audioEncoder = null
                }
            }

            active = true
            Log.i(TAG, "start ${w}×${h} mime=$mime encoder=${venc.codec.name} audio=$hasAudio → ${this.outputPath}")
            return null
        }
    }

    /**
     * Packets are little-endian. An audio packet has a 16-byte header (tag, sample rate, channel
     * count, payload byte count) followed by 32-bit float samples. A video packet has a 20-byte
     * header (tag, width, height, 64-bit float timestamp) followed by width×height×4 RGBA bytes.
     * Short packets and unknown tags are dropped.
     */
    fun handleBinary(data: ByteArray) {
        if (data.size < 4) return
        val t0 = System.nanoTime()
        val magic = readU32LE(data, 0)
        if (magic == MAGIC_RTSA) {
            if (data.size < 16) return
            val sampleRate = readU32LE(data, 4)
            val channels = readU32LE(data, 8)
            val dataBytes = readU32LE(data, 12)
            if (channels <= 0 || data.size < 16 + dataBytes) return
            // Each frame holds one 4-byte float per channel; e.g. 7680 bytes of stereo make 960
            // frames.
            val frames = dataBytes / 4 / channels
            writeAudioChunk(data, 16, frames, sampleRate, channels)
            val ms = (System.nanoTime() - t0) / 1_000_000
            // Logs every chunk during the first 48,000 frames. After that it logs only when the
            // running count has just crossed a multiple of 48,000, because only then is the
            // remainder smaller than this chunk's frame count.
            if (audioFramesWritten <= 48_000 || audioFramesWritten % 48_000 < frames.toLong()) {
                Log.i(TAG, "RTSA ${frames}f ${data.size}B in ${ms}ms pcm=$audioFramesWritten")
            }
            return
        }
        if (magic != MAGIC_RTSF) {
            Log.w(TAG, "unknown binary magic=${Integer.toHexString(magic)} ${data.size}B")
            return
        }
        if (data.size < 20) return
        val w = readU32LE(data, 4)
        val h = readU32LE(data, 8)
        val ts = readF64LE(data, 12)
        // The expected size is computed in Long so that width×height×4 stays exact; e.g. 1280×720
        // needs 20 + 3,686,400 bytes.
        if (data.size < 20L + w.toLong() * h * 4L) {
            Log.w(TAG, "RTSF short ${data.size}B expected ${20L + w.toLong() * h * 4L}")
            return
        }
        framesIn++
        writeVideoFrame(data, 20, w, h, ts)
        val ms = (System.nanoTime() - t0) / 1_000_000
        // Logs the first three frames and then every 30th.
        if (framesIn <= 3 || framesIn % 30 == 0L) {
            Log.i(TAG, "RTSF #$framesIn ${w}×$h ${data.size}B in ${ms}ms muxed=$framesWritten")
        }
    }

    /**
     * Drains first so that output the encoder has finished frees room for new input. A frame whose
     * size differs from the session size is dropped, because the conversion buffer and the encoder
     * are fixed at start.
     */
    fun writeVideoFrame(src: ByteArray, offset: Int, w: Int, h: Int, timestampUs: Double) {
        synchronized(lock) {
            if (!active || videoEncoder == null) return
            drainVideo(eos = false)
            if (w != width || h != height) {
                Log.w(TAG, "frame size ${w}×${h} != session ${width}×$height")
                return
            }
            if (planar) {
                rgbaToI420(src, offset, nv12, width, height, stride, sliceHeight)
            } else {
                rgbaToNv12(src, offset, nv12, width, height, stride, sliceHeight)
            }
            val enc = videoEncoder!!
            // Timeouts are in microseconds. The call waits 20 ms for an input buffer; if none is
            // free, it drains output and waits up to 200 ms more, then drops the frame.
            var idx = enc.dequeueInputBuffer(20_000)
            if (idx < 0) {
                drainVideo(eos = false)
                idx = enc.dequeueInputBuffer(200_000)
            }
            if (idx < 0) {
                Log.w(TAG, "drop frame — encoder input full pts=${timestampUs.toLong()}")
                return
            }
            val buf = enc.getInputBuffer(idx) ?: return
            buf.clear()
            buf.put(nv12)
            // The double timestamp is truncated to whole microseconds and becomes the presentation
            // time.
            enc.queueInputBuffer(idx, 0, nv12.size, timestampUs.toLong(), 0)
            drainVideo(eos = false)
        }
    }

    /**
     * Converts interleaved 32-bit float samples to 16-bit little-endian PCM, then feeds the
     * encoder in pieces sized to its input buffers.
     */
    fun writeAudioChunk(
        src: ByteArray,
        offset: Int,
        frameCount: Int,
        sampleRate: Int,
        channels: Int,
    ) {
        synchronized(lock) {
            if (!active || !hasAudio || audioEncoder == null || frameCount <= 0) return
            drainAudio(eos = false)
            val enc = audioEncoder!!
            val totalSamples = frameCount * channels
            val pcm = ByteArray(totalSamples * 2)
            val bb = ByteBuffer.wrap(src, offset, totalSamples * 4).order(ByteOrder.LITTLE_ENDIAN)
            var p = 0
            repeat(totalSamples) {
                // Samples are clamped to ±1 before scaling; e.g. 0.5 becomes round(16383.5) =
                // 16384, and 1.5 becomes 32767.
                val s = bb.float.coerceIn(-1f, 1f)
                val v = (s * 32767f).roundToInt().toShort()
                // Low byte first, then high byte.
                pcm[p++] = (v.toInt() and 0xff).toByte()
                pcm[p++] = ((v.toInt() shr 8) and 0xff).toByte()
            }
            var written = 0
            while (written < pcm.size) {
                val idx = enc.dequeueInputBuffer(10_000L)
                if (idx < 0) {
                    drainAudio(eos = false)
                    continue
                }
                // A null input buffer ends the loop, and the rest of this chunk is not queued.
                val buf = enc.getInputBuffer(idx) ?: break
                buf.clear()
                val chunk = minOf(buf.remaining(), pcm.size - written)
                buf.put(pcm, written, chunk)
                // Converts bytes to frames at 2 bytes per sample times the session channel count;
                // e.g. 4096 bytes of stereo make 1024 frames.
                val chunkFrames = chunk / 2 / max(1, audioChannels)
                // The timestamp comes from the number of PCM frames queued so far, not from the
                // packet; e.g. after 96,000 frames at 48 kHz the next piece is stamped 2,000,000
                // µs.
                enc.queueInputBuffer(idx, 0, chunk, audioFramesWritten * 1_000_000L / max(1, audioSampleRate), 0)
                audioFramesWritten += chunkFrames
                written += chunk
            }
            drainAudio(eos = false)
        }
    }

    /**
     * success is true only when at least one video sample reached a started muxer; frames is the
     * number of muxed video samples.
     */
    data class FinishResult(
        val success: Boolean,
        val error: String = "",
        val outputPath: String = "",
        val fileSize: Long = 0,
        val frames: Long = 0,
    )

    fun finish(): FinishResult = synchronized(lock) { finishLocked() }

    /**
     * The finally block releases the encoders, muxer and descriptor on every path that enters the
     * try. An inactive session returns before the try, so nothing is released then.
     */
    private fun finishLocked(): FinishResult {
        Log.i(TAG, "finish begin · frames=$framesWritten · muxer=$muxerStarted · audio=$hasAudio · $outputPath")
        if (!active) return FinishResult(false, "export session not started")
        try {
            // Video is flushed before audio, and each eos drain waits up to 2 s for its
            // end-of-stream buffer.
            videoEncoder?.let { signalEos(it) }
            Log.i(TAG, "finish video EOS queued")
            drainVideo(eos = true)
            Log.i(TAG, "finish video drained · frames=$framesWritten")
            audioEncoder?.let { signalEos(it) }
            drainAudio(eos = true)
            Log.i(TAG, "finish audio drained")
            if (muxerStarted) {
                val muxerRef = muxer
                if (muxerRef != null) {
                    // Stop the muxer on its own thread so a hanging stop() cannot block finish indefinitely.
                    val stopDone = AtomicBoolean(false)
                    val stopThread = Thread({
                        try {
                            muxerRef.stop()
                            stopDone.set(true)
                        } catch (e: Exception) {
                            Log.w(TAG, "muxer.stop", e)
                        }
                    }, "rts-muxer-stop")
                    stopThread.start()
                    // This waits at most 8 s. When stop failed or timed out, the thread is only
                    // interrupted, the finish fails and the finally below releases the session.
                    stopThread.join(8_000)
                    if (!stopDone.get()) {
                        Log.w(TAG, "muxer.stop failed or timed out")
                        stopThread.interrupt()
                        return FinishResult(false, "muxer stop failed", outputPath, frames = framesWritten)
                    }
                }
            }
            // For URIs the size is read back through the content resolver; any error reports 0 and
            // does not fail the finish.
            val sz = try {
                if (outputPath.startsWith("content:")) {
                    context.contentResolver.openAssetFileDescriptor(Uri.parse(outputPath), "r")?.use { it.length } ?: 0L
                } else File(outputPath).length()
            } catch (_: Exception) { 0L }
            // Success needs both a started muxer and at least one muxed video sample.
            val ok = framesWritten > 0 && muxerStarted
            Log.i(TAG, "finish done · ok=$ok · frames=$framesWritten · size=$sz · $outputPath")
            return FinishResult(
                success = ok,
                error = if (ok) "" else "no frames encoded",
                outputPath = outputPath,
                fileSize = sz,
                frames = framesWritten,
            )
        } catch (e: Exception) {
            return FinishResult(false, e.message ?: "finish failed")
        } finally {
            releaseLocked()
        }
    }

    private fun drainVideo(eos: Boolean) {
        val enc = videoEncoder ?: return
        drain(enc, eos, isVideo = true)
    }

    private fun drainAudio(eos: Boolean) {
        val enc = audioEncoder ?: return
        drain(enc, eos, isVideo = false)
    }

    /**
     * Pulls all available output. With eos false it polls without waiting and stops at the first
     * empty poll. With eos true it waits 50 ms per poll until it sees the end-of-stream flag or
     * passes the 2-second deadline.
     */
    private fun drain(enc: MediaCodec, eos: Boolean, isVideo: Boolean) {
        val info = MediaCodec.BufferInfo()
        // Bound the time spent waiting for the end of stream.
        val guardNs = if (eos) 2_000_000_000L else 0L
        val deadline = System.nanoTime() + guardNs
        while (true) {
            val timeout = if (eos) 50_000L else 0L
            val outIdx = enc.dequeueOutputBuffer(info, timeout)
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eos) break
                if (System.nanoTime() > deadline) break
                continue
            }
            // A format change supplies the track format the muxer needs to start, and may start it
            // at once.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val fmt = enc.outputFormat
                if (isVideo) videoFormat = fmt else audioFormat = fmt
                tryStartMuxer()
                continue
            }
            // Other negative codes just poll again.
            if (outIdx < 0) continue
            val buf = enc.getOutputBuffer(outIdx)
            // Codec-config buffers are released without being written as samples.
            val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
            if (buf != null && info.size > 0 && !isConfig) {
                val chunk = ByteArray(info.size)
                // The bytes are copied out before releaseOutputBuffer hands the buffer back to the
                // codec.
                buf.position(info.offset)
                buf.get(chunk)
                offerSample(EncodedSample(chunk, info.presentationTimeUs, info.flags), isVideo)
            }
            enc.releaseOutputBuffer(outIdx, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
        }
    }

    /**
     * Set when an encoder reports INFO_OUTPUT_FORMAT_CHANGED. The muxer starts only once the video
     * format is set, and the audio format too when hasAudio is true.
     */
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null

    /**
     * Before the muxer starts, samples are buffered and each one retries the start; afterwards
     * they are written directly.
     */
    private fun offerSample(sample: EncodedSample, isVideo: Boolean) {
        if (!muxerStarted) {
            if (isVideo) pendingVideo.add(sample) else pendingAudio.add(sample)
            tryStartMuxer()
            return
        }
        writeSample(sample, isVideo)
    }

    /**
     * All tracks must be added before start. Pending video is written before pending audio, so
     * early samples reach the muxer grouped by track, not interleaved by time.
     */
    private fun tryStartMuxer() {
        val mux = muxer ?: return
        if (muxerStarted) return
        if (videoFormat == null || (hasAudio && audioFormat == null)) return
        videoTrack = mux.addTrack(videoFormat!!)
        if (hasAudio) audioTrack = mux.addTrack(audioFormat!!)
        mux.start()
        muxerStarted = true
        for (s in pendingVideo) writeSample(s, true)
        for (s in pendingAudio) writeSample(s, false)
        pendingVideo.clear()
        pendingAudio.clear()
    }

    /**
     * A sample for a track that was never added is dropped. Only video samples count toward
     * framesWritten, which decides whether finish succeeds.
     */
    private fun writeSample(sample: EncodedSample, isVideo: Boolean) {
        val mux = muxer ?: return
        val track = if (isVideo) videoTrack else audioTrack
        if (track < 0) return
        val info = MediaCodec.BufferInfo().apply {
            offset = 0
            size = sample.bytes.size
            presentationTimeUs = sample.ptsUs
            flags = sample.flags
        }
        mux.writeSampleData(track, ByteBuffer.wrap(sample.bytes), info)
        if (isVideo) framesWritten++
    }

    /**
     * Queues an empty buffer flagged end-of-stream if one frees up within 50 ms. Otherwise no flag
     * is sent, and the eos drain ends at its deadline.
     */
    private fun signalEos(enc: MediaCodec) {
        val idx = enc.dequeueInputBuffer(50_000L)
        if (idx >= 0) {
            enc.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
    }

    /**
     * Each step is wrapped on its own so one failure cannot skip the rest, and each encoder is
     * stopped before it is released.
     */
    private fun releaseLocked() {
        active = false
        muxerStarted = false
        try { videoEncoder?.stop() } catch (_: Exception) {}
        try { videoEncoder?.release() } catch (_: Exception) {}
        videoEncoder = null
        try { audioEncoder?.stop() } catch (_: Exception) {}
        try { audioEncoder?.release() } catch (_: Exception) {}
        audioEncoder = null
        try { muxer?.release() } catch (_: Exception) {}
        muxer = null
        try { pfd?.close() } catch (_: Exception) {}
        pfd = null
        pendingVideo.clear()
        pendingAudio.clear()
    }

    /**
     * A content: URI that cannot be opened gives null, which start reports as an error.
     */
    private fun resolveOutput(requested: String): Dest? {
        if (requested.startsWith("content:")) {
            val uri = Uri.parse(requested)
            // The "wt" mode opens for writing and truncates existing content.
            // A destination that cannot be opened, such as a missing document, gives null.
            val fd = try { context.contentResolver.openFileDescriptor(uri, "wt") } catch (_: Exception) { null } ?: return null
            return Dest(requested, null, fd)
        }
        // Blank paths and paths under /tmp/ are redirected to a timestamped .mp4 in the app cache;
        // for file paths the parent directories are created.
        val file = if (requested.isNotBlank() && !requested.startsWith("/tmp/")) {
            File(requested)
        } else {
            File(context.cacheDir, "native_export_${System.currentTimeMillis()}.mp4")
        }
        file.parentFile?.mkdirs()
        return Dest(file.absolutePath, file, null)
    }

    private class Dest(val path: String, val file: File?, val pfd: ParcelFileDescriptor?)

    // ── Encoder setup ────────────────────────────────────────────────────────

    private class VideoEnc(val codec: MediaCodec, val stride: Int, val sliceHeight: Int, val planar: Boolean)

    /**
     * A blank name, or one starting with "native:", uses the default encoder for the MIME type,
     * and so does a name that fails to create. The bitrate is raised to at least 1 Mbit/s, with 30
     * fps and a key frame every second.
     */
    private fun openVideoEncoder(mime: String, encoderName: String?, w: Int, h: Int, bitrate: Int): VideoEnc {
        val codec = if (!encoderName.isNullOrBlank() && !encoderName.startsWith("native:")) {
            try { MediaCodec.createByCodecName(encoderName) } catch (_: Exception) { MediaCodec.createEncoderByType(mime) }
        } else MediaCodec.createEncoderByType(mime)

        val info = codec.codecInfo
        val color = pickColor(info, mime)

        val fmt = MediaFormat.createVideoFormat(mime, w, h).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, color)
            setInteger(MediaFormat.KEY_BIT_RATE, max(1_000_000, bitrate))
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        // A codec that rejects the format is released before the error goes up.
        try { codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) } catch (e: Exception) { codec.release(); throw e }

        // Defaults then overrides from actual input format (stride/slice-height).
        var stride = w
        var sliceHeight = h
        val inFmt = codec.inputFormat
        if (inFmt.containsKey(MediaFormat.KEY_STRIDE)) stride = inFmt.getInteger(MediaFormat.KEY_STRIDE)
        if (inFmt.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) sliceHeight = inFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT)
        /**
         * Clamped so that rows are never shorter than the image; e.g. a reported stride of 0
         * becomes the width.
         */
        if (stride < w) stride = w
        if (sliceHeight < h) sliceHeight = h
        codec.start()
        /**
         * Only the planar format switches conversion to I420; flexible and semi-planar both
         * receive the NV12 layout.
         */
        val planar = color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        return VideoEnc(codec, stride, sliceHeight, planar)
    }

    /**
     * Prefers semi-planar, then flexible, then planar. Otherwise it takes the codec's first listed
     * format, or semi-planar when the capabilities cannot be read.
     */
    private fun pickColor(info: MediaCodecInfo, mime: String): Int {
        val caps = try { info.getCapabilitiesForType(mime) } catch (_: Exception) { null }
        val supported = caps?.colorFormats ?: intArrayOf()
        val preferred = intArrayOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        )
        for (p in preferred) if (supported.contains(p)) return p
        return supported.firstOrNull() ?: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    }

    /**
     * Sets up AAC-LC at 160 kbit/s. The maximum input size grows with the channel count, e.g.
     * 32,768 bytes for stereo.
     */
    private fun openAudioEncoder(sampleRate: Int, channels: Int): MediaCodec {
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 160_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384 * max(1, channels))
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try { codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) } catch (e: Exception) { codec.release(); throw e }
        codec.start()
        return codec
    }

    // ── Color conversion ─────────────────────────────────────────────────────

    private fun rgbaToNv12(
        src: ByteArray, srcOff: Int, dst: ByteArray,
        width: Int, height: Int, stride: Int, sliceHeight: Int,
    ) {
        // Y rows start every stride bytes. The interleaved U,V plane starts at stride×sliceHeight,
        // with one row for every two image rows, and it samples the top-left pixel of each 2×2
        // block.
        var yOut = 0
        for (j in 0 until height) {
            var si = srcOff + j * width * 4
            var di = yOut
            for (i in 0 until width) {
                val r = src[si].toInt() and 0xff
                val g = src[si + 1].toInt() and 0xff
                val b = src[si + 2].toInt() and 0xff
                // Worked value: white (255,255,255) gives (220×255 shr 8) + 16 = 219 + 16 = 235.
                dst[di++] = clampByte(((66 * r + 129 * g + 25 * b) shr 8) + 16)
                si += 4
            }
            yOut += stride
        }
        val uvOut = stride * sliceHeight
        for (j in 0 until height step 2) {
            val u = uvOut + (j / 2) * stride
            var di = u
            var i = 0
            var si = srcOff + j * width * 4
            while (i < width) {
                val r = src[si].toInt() and 0xff
                val g = src[si + 1].toInt() and 0xff
                val b = src[si + 2].toInt() and 0xff
                // Each set of chroma coefficients sums to zero, so any grey pixel with r=g=b gives
                // 128.
                dst[di++] = clampByte(((-38 * r - 74 * g + 112 * b) shr 8) + 128) // U
                dst[di++] = clampByte(((112 * r - 94 * g - 18 * b) shr 8) + 128) // V
                i += 2
                si += 8
            }
        }
    }

    /**
     * Uses the same luma as rgbaToNv12. The U plane starts at stride×sliceHeight and V a quarter
     * of that further on, each with rows of stride/2 bytes.
     */
    private fun rgbaToI420(
        src: ByteArray, srcOff: Int, dst: ByteArray,
        width: Int, height: Int, stride: Int, sliceHeight: Int,
    ) {
        var yOut = 0
        for (j in 0 until height) {
            var si = srcOff + j * width * 4
            var di = yOut
            for (i in 0 until width) {
                val r = src[si].toInt() and 0xff
                val g = src[si + 1].toInt() and 0xff
                val b = src[si + 2].toInt() and 0xff
                dst[di++] = clampByte(((66 * r + 129 * g + 25 * b) shr 8) + 16)
                si += 4
            }
            yOut += stride
        }
        val uvBase = stride * sliceHeight
        val vBase = uvBase + uvBase / 4
        val stride2 = stride / 2
        for (j in 0 until height step 2) {
            var si = srcOff + j * width * 4
            for (i in 0 until width step 2) {
                val r = src[si].toInt() and 0xff
                val g = src[si + 1].toInt() and 0xff
                val b = src[si + 2].toInt() and 0xff
                // e.g. stride 1920 and slice height 1088 put U at 2,088,960 and V at 2,611,200;
                // pixel (4,2) lands at offset 960+2 in each plane.
                val uIdx = uvBase + (j / 2) * stride2 + (i / 2)
                val vIdx = vBase + (j / 2) * stride2 + (i / 2)
                dst[uIdx] = clampByte(((-38 * r - 74 * g + 112 * b) shr 8) + 128)
                dst[vIdx] = clampByte(((112 * r - 94 * g - 18 * b) shr 8) + 128)
                si += 8
            }
        }
    }

    /**
     * Clamps to 0..255 before narrowing; values above 127 become negative Bytes but keep their
     * unsigned bit pattern.
     */
    private fun clampByte(v: Int): Byte = max(0, min(255, v)).toByte()

    /**
     * Assembles four bytes, least significant first; values of 2^31 or more come back negative as
     * Int.
     */
    private fun readU32LE(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xff) or
            ((data[offset + 1].toInt() and 0xff) shl 8) or
            ((data[offset + 2].toInt() and 0xff) shl 16) or
            ((data[offset + 3].toInt() and 0xff) shl 24)

    /**
     * Reads eight bytes as a little-endian IEEE 754 double.
     */
    private fun readF64LE(data: ByteArray, offset: Int): Double =
        ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).double
}
