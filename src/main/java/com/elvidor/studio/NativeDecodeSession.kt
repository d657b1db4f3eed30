/*
 * Turns a video clip into a stream of packed RGBA frames. start either opens a path or URI, given
 * directly or found through NativeMediaCatalog, or begins an ingest. In an ingest, ingest writes
 * packet payloads to a temp file, and openAfterIngest promotes that file, may register it, and
 * then opens it. Opening selects the first video track, seeks to the start time, picks an output
 * size and starts a MediaCodec decoder. pull then feeds samples and drains output until one frame
 * inside the time window is converted to RGBA and wrapped with a header. Every public member
 * synchronizes on one lock, and closeLocked resets decoder, extractor and ingest state before each
 * start.
 */
package com.elvidor.studio

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * Native video → RGBA frame pump.
 *
 * The clip is either ingested as packets (8-byte header skipped) into a local file,
 * or opened by path / URI. Decoded frames are packed as:
 *   [u32 magic RTSD][u32 width][u32 height][f64 pts][rgba width*height*4]
 */
class NativeDecodeSession(private val context: Context) {
  /**
   * Every public member synchronizes on this lock, and the Locked helpers are only called while it
   * is held.
   */
  private val lock = Any()

  private var extractor: MediaExtractor? = null
  private var decoder: MediaCodec? = null
  private var videoTrack = -1
  private var srcWidth = 0
  private var srcHeight = 0
  /**
   * Output frame size set by chooseOutputSize; always even, and the rgba buffer and every packet
   * are sized from it.
   */
  private var outWidth = 0
  private var outHeight = 0
  /**
   * Stays 30 when the track format has no frame rate; only reported through StartResult.
   */
  private var fps = 30.0
  private var durationSec = 0.0
  /**
   * Trim window in microseconds; endUs stays Long.MAX_VALUE when no usable end is given, meaning
   * decode to the end of the stream.
   */
  private var startUs = 0L
  private var endUs = Long.MAX_VALUE
  /**
   * active is set only after a successful open. inputDone means end-of-stream has been queued to
   * the decoder. outputDone makes pull report done without touching the codec.
   */
  private var active = false
  private var inputDone = false
  private var outputDone = false
  private var framesOut = 0L
  /**
   * Scratch RGBA buffer of outWidth*outHeight*4 bytes, reallocated on open and emptied on close;
   * packFrame copies it into a new array for each packet.
   */
  private var rgba = ByteArray(0)

  // ingest
  private var ingestFile: File? = null
  /** Cache path the ingest file is promoted to on finalize. */
  private var ingestDest: File? = null
  private var ingestOut: FileOutputStream? = null
  /**
   * True only when a name and a positive size hint are known; decides whether the finished file is
   * registered and whether it survives closeLocked.
   */
  private var ingestKeep = false
  private var ingestName = ""
  private var ingestSize = 0L
  /**
   * ingestExpected is only used in the completion log, next to ingestWritten.
   */
  private var ingestExpected = 0L
  private var ingestWritten = 0L
  /**
   * nanoTime taken at ingest begin, used for the throughput figure in openAfterIngest.
   */
  private var ingestStartedAt = 0L

  /**
   * error is null on success. ingest=true means the caller must feed bytes through ingest and then
   * call openAfterIngest; until then the size, fps and duration fields stay zero.
   */
  data class StartResult(
    val error: String? = null,
    val ingest: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val fps: Double = 0.0,
    val durationSec: Double = 0.0,
  )

  /**
   * done=true ends the stream, with an empty error on a normal end; a frame result has done=false,
   * the packed packet and its pts in seconds.
   */
  data class PullResult(
    val done: Boolean,
    val error: String = "",
    val packet: ByteArray? = null,
    val ptsSec: Double = 0.0,
    val width: Int = 0,
    val height: Int = 0,
  )

  fun start(
    filePath: String,
    fileName: String,
    fileSize: Long,
    startSec: Double,
    endSec: Double,
    byteLength: Long,
  ): StartResult = synchronized(lock) {
    closeLocked()
    /**
     * Negative starts clamp to 0; e.g. startSec 1.5 gives startUs 1_500_000.
     */
    startUs = (maxOf(0.0, startSec) * 1e6).toLong()
    /**
     * An end at or before the start, such as 0 with a start of 2, means no end bound.
     */
    endUs = if (endSec > startSec) (endSec * 1e6).toLong() else Long.MAX_VALUE

    // Fall back to the byte length when no file size is given.
    val sizeHint = if (fileSize > 0) fileSize else byteLength
    var resolved = filePath
    if (resolved.isBlank()) {
      // A blank path asks the catalog for a match by name and size; a null answer becomes empty
      // and falls through to the ingest path.
      resolved = NativeMediaCatalog.resolve(context, fileName, sizeHint).orEmpty()
    }
    if (resolved.isNotBlank()) {
      Log.i(TAG, "open cached/uri · $resolved")
      val err = openLocked(resolved)
      return if (err != null) StartResult(error = err) else snapshot(ingest = false)
    }

    /**
     * With no source and no bytes to ingest there is nothing to decode.
     */
    if (byteLength <= 0L) return StartResult(error = "decode needs filePath or byteLength")

    // Cold path: write ingest bytes to a temp file next to the cache target.
    val cacheTarget = NativeMediaCatalog.cacheFile(context, fileName, sizeHint)
    val tmp = NativeMediaCatalog.tmpFile(cacheTarget)
    try {
      // Any leftover temp file is removed before a fresh stream is opened on it.
      if (tmp.exists()) tmp.delete()
      ingestOut = FileOutputStream(tmp)
    } catch (e: Exception) {
      return StartResult(error = e.message ?: "failed to open ingest file")
    }
    ingestFile = tmp
    ingestDest = cacheTarget
    ingestKeep = !fileName.isBlank() && sizeHint > 0
    ingestName = fileName
    ingestSize = sizeHint
    ingestExpected = byteLength
    ingestWritten = 0L
    ingestStartedAt = System.nanoTime()
    Log.i(TAG, "ingest begin · ${byteLength}B → ${tmp.name}")
    /**
     * No dimensions are returned yet; the decoder opens only in openAfterIngest.
     */
    StartResult(ingest = true)
  }

  val isIngesting: Boolean
    get() = synchronized(lock) { ingestOut != null }

  fun ingest(packet: ByteArray, offset: Int, length: Int) = synchronized(lock) {
    // Each packet starts with an 8-byte header that is dropped, so packets of 8 bytes or fewer are
    // ignored; e.g. length 1032 writes 1024 bytes starting at offset+8.
    if (length < 8) return@synchronized
    // Calls made while no ingest is open are silently ignored.
    val out = ingestOut ?: return@synchronized
    val payloadLen = length - 8
    if (payloadLen <= 0) return@synchronized
    try {
      out.write(packet, offset + 8, payloadLen)
      ingestWritten += payloadLen.toLong()
    } catch (e: Exception) {
      // ingestWritten counts bytes actually written. The truncated file is deleted, so
      // openAfterIngest fails instead of promoting it as a complete cache entry.
      Log.w(TAG, "ingest write", e)
      ingestFile?.delete()
    }
  }

  /** Finalize ingest → open decoder on the local file. */
  fun openAfterIngest(): StartResult = synchronized(lock) {
    var f = ingestFile ?: return StartResult(error = "no ingest file")
    try {
      // Flushes the written bytes to storage before the stream is closed and the file is promoted
      // and read back; failures here are ignored.
      ingestOut?.fd?.sync()
    } catch (_: Exception) {}
    try {
      ingestOut?.close()
    } catch (_: Exception) {}
    ingestOut = null

    // Throughput + integrity log.
    val drainMs = (System.nanoTime() - ingestStartedAt) / 1e6
    // Megabytes per second from bytes and elapsed milliseconds, e.g. 50_000_000 bytes in 500 ms
    // gives 100 MB/s; zero elapsed time reports 0 instead of dividing by zero.
    val mbps =
      if (drainMs <= 0.0) 0.0
      else (ingestWritten / 1e6) / (drainMs / 1000.0)
    Log.i(
      TAG,
      "ingest done · wrote=$ingestWritten expected=$ingestExpected · " +
        "${drainMs.toInt()}ms · ${"%.0f".format(mbps)}MB/s",
    )

    // Without a recorded destination the file is opened where it is.
    val dest = ingestDest ?: f
    try {
      // Promote .tmp → final name.
      if (NativeMediaCatalog.isTmpName(f.name)) {
        f = NativeMediaCatalog.promoteTmp(f, dest)
      }
    } catch (e: Exception) {
      // A failed promotion deletes the file and clears the ingest fields, so closeLocked has
      // nothing left to remove.
      f.delete()
      ingestFile = null
      ingestDest = null
      return StartResult(error = e.message ?: "incomplete ingest")
    }
    ingestFile = f
    ingestDest = null
    // Registration needs a keepable session and at least one written byte, and it happens before
    // the decoder is opened.
    if (ingestKeep && ingestWritten > 0) {
      NativeMediaCatalog.registerFile(context, ingestName, ingestSize, f.absolutePath)
    }

    val err = openLocked(f.absolutePath)
    if (err != null) StartResult(error = err) else snapshot(ingest = false)
  }

  fun pull(): PullResult = synchronized(lock) {
    // pull needs a successful open from start or openAfterIngest first.
    if (!active) return PullResult(done = true, error = "decode session not started")
    if (outputDone) return PullResult(done = true)
    val ex = extractor ?: return PullResult(done = true, error = "no extractor")
    val dec = decoder ?: return PullResult(done = true, error = "no decoder")
    val info = MediaCodec.BufferInfo()
    // Each call has a 5-second budget; the 20 ms dequeue timeouts let the loop keep alternating
    // between input and output within it.
    val deadline = System.nanoTime() + 5_000_000_000L
    while (System.nanoTime() < deadline) {
      if (!inputDone) {
        val inIndex = dec.dequeueInputBuffer(20_000)
        if (inIndex >= 0) {
          val inBuf = dec.getInputBuffer(inIndex)
          // A missing input buffer is handled the same way as the end of the data.
          val size = if (inBuf != null) ex.readSampleData(inBuf, 0) else -1
          val pts = ex.sampleTime
          // Once the extractor runs out of samples, an empty buffer flagged end-of-stream is
          // queued once, so the decoder flushes its remaining frames.
          if (size < 0 || pts < 0) {
            dec.queueInputBuffer(
              inIndex,
              0,
              0,
              0,
              MediaCodec.BUFFER_FLAG_END_OF_STREAM,
            )
            inputDone = true
          } else {
            dec.queueInputBuffer(inIndex, 0, size, pts, 0)
            ex.advance()
          }
        }
      }

      val outIndex = dec.dequeueOutputBuffer(info, 20_000)
      when {
        // No output yet, so the loop goes back and feeds more input.
        outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {}
        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          Log.i(TAG, "decoder format ${dec.outputFormat}")
        }
        outIndex >= 0 -> {
          val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
          val ptsUs = info.presentationTimeUs
          // Frames more than 0.5 ms before the start are pre-roll from the seek to the previous
          // sync frame and are dropped, e.g. pts 999_000 with startUs 1_000_000; empty buffers are
          // dropped too.
          val before = info.size <= 0 || ptsUs + 500L < startUs
          if (before) {
            dec.releaseOutputBuffer(outIndex, false)
            if (eos) {
              outputDone = true
              return PullResult(done = true)
            }
            continue
          }
          // Subtract from the pts so an open end (Long.MAX_VALUE) cannot overflow.
          if (ptsUs - 20_000L > endUs) {
            dec.releaseOutputBuffer(outIndex, false)
            outputDone = true
            return PullResult(done = true)
          }
          val packet = try {
            packFrame(dec, outIndex, ptsUs)
          } catch (e: Exception) {
            // The buffer goes back to the codec before the error is returned.
            dec.releaseOutputBuffer(outIndex, false)
            return PullResult(done = true, error = e.message ?: "yuv convert")
          }
          dec.releaseOutputBuffer(outIndex, false)
          framesOut++
          if (framesOut <= 3 || framesOut % 30L == 0L) {
            Log.i(TAG, "pull #$framesOut ${outWidth}×$outHeight pts=${ptsUs / 1e6}s")
          }
          // A frame carrying the end-of-stream flag is still returned; the next pull then reports
          // done.
          if (eos) outputDone = true
          return PullResult(
            done = false,
            packet = packet,
            ptsSec = ptsUs / 1e6,
            width = outWidth,
            height = outHeight,
          )
        }
      }
    }
    Log.w(TAG, "pull timed out · frames=$framesOut")
    // On timeout done is reported with an error, but outputDone stays false, so a later pull
    // resumes decoding.
    PullResult(true, error = "decode pull timed out")
  }

  fun close() = synchronized(lock) { closeLocked() }

  private fun snapshot(ingest: Boolean): StartResult = StartResult(
    ingest = ingest,
    width = outWidth,
    height = outHeight,
    fps = fps,
    durationSec = durationSec,
  )

  /**
   * Returns null on success or an error message. Every failure path releases the new extractor,
   * and the extractor and decoder fields are only assigned once the decoder has started.
   */
  private fun openLocked(path: String): String? {
    val ex = MediaExtractor()
    try {
      setSource(ex, path)
    } catch (e: Exception) {
      ex.release()
      return e.message ?: "MediaExtractor failed"
    }
    var trackIndex = -1
    var trackFormat: MediaFormat? = null
    for (i in 0 until ex.trackCount) {
      val f = ex.getTrackFormat(i)
      // The first track whose mime starts with video/ is used; all other tracks are ignored.
      if (f.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
        trackIndex = i
        trackFormat = f
        break
      }
    }
    if (trackIndex < 0 || trackFormat == null) {
      ex.release()
      return "no video track"
    }
    val mime = trackFormat.getString(MediaFormat.KEY_MIME) ?: run {
      ex.release()
      return "video mime missing"
    }
    srcWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH)
    srcHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT)
    // Container rotation is only logged; the decoded buffer keeps its coded orientation.
    if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
      val rot = trackFormat.getInteger(MediaFormat.KEY_ROTATION)
      if (rot != 0) {
        Log.i(TAG, "container rotation=$rot (buffer stays ${srcWidth}×$srcHeight)")
      }
    }
    chooseOutputSize()
    durationSec =
      if (trackFormat.containsKey(MediaFormat.KEY_DURATION)) {
        // The format stores duration in microseconds, e.g. 12_500_000 becomes 12.5 seconds.
        trackFormat.getLong(MediaFormat.KEY_DURATION) / 1e6
      } else {
        0.0
      }
    fps =
      if (trackFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
        // frame-rate may be stored as int or float.
        try {
          trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
        } catch (_: Exception) {
          trackFormat.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
        }
      } else {
        30.0
      }
    ex.selectTrack(trackIndex)
    // Seeks to the sync frame at or before the start so decoding has a reference frame; pull drops
    // the frames before the start.
    if (startUs > 0L) ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

    val dec = try {
      openDecoder(mime, trackFormat)
    } catch (e: Exception) {
      ex.release()
      return e.message ?: "video decoder failed"
    }
    extractor = ex
    decoder = dec
    videoTrack = trackIndex
    inputDone = false
    outputDone = false
    framesOut = 0L
    active = true
    rgba = ByteArray(outWidth * outHeight * 4)
    Log.i(
      TAG,
      "open $mime ${srcWidth}×$srcHeight → ${outWidth}×$outHeight fps=$fps start=${startUs / 1e6}s",
    )
    return null
  }

  /**
   * Picks the output size: sources wider than 1936 are scaled to 1920 wide,
   * others keep their size rounded down to even.
   */
  private fun chooseOutputSize() {
    // Example: 1936×1088 stays 1936×1088, while 1921×1081 becomes 1920×1080.
    if (srcWidth <= MAX_DECODE_CLASS_WIDTH) {
      outWidth = srcWidth and 1.inv()
      outHeight = srcHeight and 1.inv()
      return
    }
    // Scale to 1920 wide, keep aspect.
    outWidth = MAX_DECODE_WIDTH
    // Height keeps the aspect ratio using 64-bit math, then rounds down to even, e.g. 3840×2160
    // gives 2160*1920/3840 = 1080.
    outHeight =
      ((srcHeight.toLong() * outWidth / maxOf(1, srcWidth)).toInt() and 1.inv())
    Log.i(TAG, "scale decode ${srcWidth}×$srcHeight → ${outWidth}×$outHeight")
  }

  private fun openDecoder(mime: String, format: MediaFormat): MediaCodec {
    val dec = MediaCodec.createDecoderByType(mime)
    // Flexible YUV is requested first; if configure rejects it, semi-planar is tried, and a second
    // failure releases the decoder and propagates.
    format.setInteger(
      MediaFormat.KEY_COLOR_FORMAT,
      MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
    )
    try {
      dec.configure(format, null, null, 0)
    } catch (_: Exception) {
      format.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
      )
      try { dec.configure(format, null, null, 0) } catch (e: Exception) { dec.release(); throw e }
    }
    // The decoder must be started before pull can dequeue buffers from it.
    dec.start()
    return dec
  }

  private fun packFrame(dec: MediaCodec, index: Int, ptsUs: Long): ByteArray {
    // An exception from getOutputImage is treated as having no image, which sends conversion to
    // the raw buffer path.
    val image = try {
      dec.getOutputImage(index)
    } catch (_: Exception) {
      null
    }
    if (image != null) {
      // The image size, clamped to at least 2, is the sampling source; the destination is always
      // the chosen output size.
      val w = image.width.coerceAtLeast(2)
      val h = image.height.coerceAtLeast(2)
      yuvImageToRgba(image, rgba, w, h, outWidth, outHeight)
    } else {
      val src = dec.getOutputBuffer(index)
          ?: throw IllegalStateException("no decoder output")
      val outFmt = dec.outputFormat
      // Without stride and slice height in the output format, the buffer is taken as tightly
      // packed at the track size and read as NV12.
      val stride =
        if (outFmt.containsKey(MediaFormat.KEY_STRIDE)) {
          outFmt.getInteger(MediaFormat.KEY_STRIDE)
        } else {
          srcWidth
        }
      val sliceH =
        if (outFmt.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
          outFmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT)
        } else {
          srcHeight
        }
      nv12ToRgba(src, rgba, srcWidth, srcHeight, stride, sliceH, outWidth, outHeight)
    }

    // 20-byte header: magic, width and height as little-endian u32, then the pts as a
    // little-endian double holding microseconds, e.g. 1_500_000.0.
    val headerBytes = 8 + 8 + 4
    val pkt = ByteArray(headerBytes + outWidth * outHeight * 4)
    writeU32LE(pkt, 0, MAGIC_RTSD)
    writeU32LE(pkt, 4, outWidth)
    writeU32LE(pkt, 8, outHeight)
    ByteBuffer.wrap(pkt, 12, 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(ptsUs.toDouble())
    System.arraycopy(rgba, 0, pkt, headerBytes, outWidth * outHeight * 4)
    return pkt
  }

  /**
   * Can run on an idle session; each release is wrapped separately, so one failure does not stop
   * the rest of the reset.
   */
  private fun closeLocked() {
    active = false
    // outputDone=true makes pull return done at once until a new open.
    outputDone = true
    try { decoder?.stop() } catch (_: Exception) {}
    try { decoder?.release() } catch (_: Exception) {}
    decoder = null
    try { extractor?.release() } catch (_: Exception) {}
    extractor = null
    try { ingestOut?.close() } catch (_: Exception) {}
    ingestOut = null
    // .tmp / non-kept ingest bytes must not masquerade as a complete cache file.
    val cache = ingestFile
    if (cache != null) {
      val isTmp = NativeMediaCatalog.isTmpName(cache.name)
      // A promoted file survives only when ingestKeep is set; sources opened by path or URI never
      // enter ingestFile, so they are left untouched.
      if (isTmp || !ingestKeep) {
        cache.delete()
      }
    }
    ingestFile = null
    ingestDest = null
    ingestKeep = false
    ingestName = ""
    ingestSize = 0
    ingestExpected = 0
    ingestWritten = 0
    rgba = ByteArray(0)
  }

  private fun setSource(ex: MediaExtractor, filePath: String) {
    when {
      // content: and file: URIs go through the Context overload; anything else is passed on as a
      // filesystem path.
      filePath.startsWith("content:") ->
        ex.setDataSource(context, Uri.parse(filePath), null)
      filePath.startsWith("file:") ->
        ex.setDataSource(context, Uri.parse(filePath), null)
      else ->
        ex.setDataSource(filePath)
    }
  }

  companion object {
    private const val TAG = "RTS-Decode"
    const val MAGIC_RTSI = 0x52545349 // "RTSI"
    const val MAGIC_RTSD = 0x52545344 // "RTSD" decoded frame

    /** Output width for sources that get scaled down. */
    private const val MAX_DECODE_WIDTH = 1920
    private const val MAX_DECODE_CLASS_WIDTH = 1936

    /**
     * Clamps a converted channel into 0..255 before narrowing, so overshoots do not wrap around.
     */
    private fun clampByte(v: Int): Byte = max(0, min(255, v)).toByte()

    /**
     * Fixed-point BT.601 limited-range conversion scaled by 256; e.g. Y=235 with U=V=128 gives
     * (298*219+128) shr 8 = 255 for each channel.
     */
    private fun yuvPixel(y: Int, u: Int, v: Int): IntArray {
      val yy = max(0, y - 16)
      val uu = u - 128
      val vv = v - 128
      val r = (298 * yy + 409 * vv + 128) shr 8
      val g = (298 * yy - 100 * uu - 208 * vv + 128) shr 8
      val b = (298 * yy + 516 * uu + 128) shr 8
      return intArrayOf(r, g, b)
    }

    /**
     * Samples each output pixel from the nearest source position, reading the three planes through
     * their row and pixel strides so planar and interleaved chroma both work; chroma is read at
     * half resolution.
     */
    private fun yuvImageToRgba(
      image: Image,
      dst: ByteArray,
      srcW: Int,
      srcH: Int,
      dstW: Int,
      dstH: Int,
    ) {
      if (image.format != ImageFormat.YUV_420_888 && image.planes.size < 3) {
        throw IllegalStateException("unexpected decode image format ${image.format}")
      }
      val yPlane = image.planes[0]
      val uPlane = image.planes[1]
      val vPlane = image.planes[2]
      val yBuf = yPlane.buffer
      val uBuf = uPlane.buffer
      val vBuf = vPlane.buffer
      val yRs = yPlane.rowStride
      val yPs = maxOf(1, yPlane.pixelStride)
      val uRs = uPlane.rowStride
      val uPs = maxOf(1, uPlane.pixelStride)
      val vRs = vPlane.rowStride
      val vPs = maxOf(1, vPlane.pixelStride)
      // The planes are copied through duplicates, so the positions of the image's own buffers are
      // left unchanged.
      val yArr = ByteArray(yBuf.remaining())
      val uArr = ByteArray(uBuf.remaining())
      val vArr = ByteArray(vBuf.remaining())
      yBuf.duplicate().get(yArr)
      uBuf.duplicate().get(uArr)
      vBuf.duplicate().get(vArr)

      var di = 0
      val scale = srcW != dstW || srcH != dstH
      for (yo in 0 until dstH) {
        // Nearest-neighbour mapping, e.g. dstH 1080 from srcH 2160 reads source row yo*2.
        val sy = if (scale) yo * srcH / dstH else yo
        val yi0 = sy * yRs
        val ur0 = (sy / 2) * uRs
        val vr0 = (sy / 2) * vRs
        for (xo in 0 until dstW) {
          val sx = if (scale) xo * srcW / dstW else xo
          val yIdx = yi0 + sx * yPs
          val uIdx = ur0 + (sx / 2) * uPs
          val vIdx = vr0 + (sx / 2) * vPs
          // Indices outside a plane fall back to black luma and neutral chroma instead of
          // throwing.
          val yy = if (yIdx in yArr.indices) yArr[yIdx].toInt() and 0xff else 16
          val uu = if (uIdx in uArr.indices) uArr[uIdx].toInt() and 0xff else 128
          val vv = if (vIdx in vArr.indices) vArr[vIdx].toInt() and 0xff else 128
          val rgb = yuvPixel(yy, uu, vv)
          dst[di++] = clampByte(rgb[0])
          dst[di++] = clampByte(rgb[1])
          dst[di++] = clampByte(rgb[2])
          dst[di++] = 255.toByte()
        }
      }
    }

    /**
     * Expects a Y plane of stride*sliceHeight bytes followed by interleaved U,V pairs at half
     * height that use the same stride.
     */
    private fun nv12ToRgba(
      src: ByteBuffer,
      dst: ByteArray,
      srcW: Int,
      srcH: Int,
      stride: Int,
      sliceHeight: Int,
      dstW: Int,
      dstH: Int,
    ) {
      val buf = src.duplicate()
      val arr = ByteArray(buf.remaining())
      buf.get(arr)
      val uvStart = stride * sliceHeight
      var di = 0
      for (yo in 0 until dstH) {
        val sy = yo * srcH / dstH
        val rowY = sy * stride
        val rowUv = uvStart + (sy / 2) * stride
        for (xo in 0 until dstW) {
          val sx = xo * srcW / dstW
          val yIdx = rowY + sx
          // Clearing the low bit lands on the U byte of the pair shared by two pixels, e.g. sx 5
          // reads U at 4 and V at 5.
          val uvIdx = rowUv + (sx and 1.inv())
          val yy = if (yIdx in arr.indices) arr[yIdx].toInt() and 0xff else 16
          val uu = if (uvIdx in arr.indices) arr[uvIdx].toInt() and 0xff else 128
          val vv = if (uvIdx + 1 in arr.indices) arr[uvIdx + 1].toInt() and 0xff else 128
          val rgb = yuvPixel(yy, uu, vv)
          dst[di++] = clampByte(rgb[0])
          dst[di++] = clampByte(rgb[1])
          dst[di++] = clampByte(rgb[2])
          dst[di++] = 255.toByte()
        }
      }
    }

    private fun readU32LE(data: ByteArray, offset: Int): Int =
      (data[offset].toInt() and 0xff) or
        ((data[offset + 1].toInt() and 0xff) shl 8) or
        ((data[offset + 2].toInt() and 0xff) shl 16) or
        ((data[offset + 3].toInt() and 0xff) shl 24)

    /**
     * Little-endian byte order, matching the double written in packFrame.
     */
    private fun writeU32LE(data: ByteArray, offset: Int, value: Int) {
      data[offset] = (value and 0xff).toByte()
      data[offset + 1] = ((value shr 8) and 0xff).toByte()
      data[offset + 2] = ((value shr 16) and 0xff).toByte()
      data[offset + 3] = ((value shr 24) and 0xff).toByte()
    }
  }
}
