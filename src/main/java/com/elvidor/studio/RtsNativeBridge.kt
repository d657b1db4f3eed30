/*
 * Dispatches the page's native requests, which arrive over LocalWsServer, to the app's media,
 * decode, export, OTA and attestation helpers. onWsText parses a JSON request, runs call and
 * replies on the same session, and any exception becomes an error reply carrying its message.
 * onWsBinary reads a four-byte little-endian magic and routes the bytes to decode ingest, the
 * media copy or the export session. A method whose answer comes later returns null from call; its
 * answer is then broadcast by reply or fail through the server given to setWs.
 */
package com.elvidor.studio

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.FutureTask
import org.json.JSONObject

/**
 * The page's native calls, carried over the loopback WebSocket. A text message is a JSON request
 * {id, method, params}, answered by {id, ok: true, result} or {id, ok: false, error}; a binary
 * message is routed by its little-endian u32 magic.
 */
class RtsNativeBridge(private val activity: MainActivity) {
    /**
     * Volatile because setWs and the deferred reply or fail may run on different threads; while it
     * is null, deferred answers are dropped.
     */
    @Volatile private var ws: LocalWsServer? = null
    private val decode = NativeDecodeSession(activity)
    private val export = NativeExportSession(activity)

    fun setWs(server: LocalWsServer?) {
        ws = server
    }

    /** Answers a request later (the save dialog): sent to the open session(s). */
    fun reply(id: Int, result: Map<String, Any?>) = send(null, id, result)

    /**
     * Same delivery as reply, but with ok false and the message as the error.
     */
    fun fail(id: Int, message: String) = send(null, id, null, message)

    /**
     * Runs on the connection's reader thread, so a slow method holds back that connection's next
     * request.
     */
    fun onWsText(text: String, session: LocalWsServer.Session) {
        val request = try {
            JSONObject(text)
        } catch (e: Exception) {
            // Malformed JSON gets no reply, since there is no id to answer.
            Log.w(TAG, "bad request: ${e.message}")
            return
        }
        // A missing id reads as 0 and a missing method as an empty string, which ends in the
        // "unknown method" error. A missing params object becomes an empty one, so getString or
        // getLong calls fail with JSON messages such as "No value for size".
        val id = request.optInt("id")
        val method = request.optString("method")
        try {
            // A null result means the answer is deferred, so nothing is sent now.
            val result = call(method, request.optJSONObject("params") ?: JSONObject(), id, session) ?: return
            send(session, id, result)
        } catch (e: Exception) {
            Log.w(TAG, "$method failed", e)
            // The error text is the exception's message, or its class name when it has none.
            send(session, id, null, e.message ?: e.javaClass.simpleName)
        }
    }

    fun onWsBinary(data: ByteArray, offset: Int, length: Int, session: LocalWsServer.Session) {
        // Fewer than four bytes cannot hold a magic and are ignored.
        if (length < 4) return
        // The magic is read little-endian from data[offset..offset+3]: bytes 01 02 03 04 read as
        // 0x04030201.
        when (ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int) {
            NativeDecodeSession.MAGIC_RTSI -> decode.ingest(data, offset, length)
            NativeDlapHttp.MAGIC_RTSC -> NativeMediaCatalog.appendCopy(data, offset, length)
            // RTSF video frames and RTSA audio chunks; the export session logs and drops any other magic.
            else -> export.handleBinary(if (offset == 0 && length == data.size) data else data.copyOfRange(offset, offset + length))
        }
    }

    /** The result of [method], or null when the answer comes later through reply or fail. */
    private fun call(method: String, p: JSONObject, id: Int, session: LocalWsServer.Session): Map<String, Any?>? =
        when (method) {
            "mediaList" -> mapOf("files" to NativeMediaCatalog.list(activity))
            "mediaClear" -> mapOf("removed" to NativeMediaCatalog.clear(activity))
            "mediaResolve" -> mapOf("path" to NativeMediaCatalog.resolve(activity, p.getString("name"), p.getLong("size")))
            "mediaRead" -> {
                // A null read, meaning nothing is cached for that name and size, throws "not
                // cached", and onWsText relays it as the error.
                val bytes = NativeMediaCatalog.read(
                    activity, p.getString("name"), p.getLong("size"), p.getLong("offset"), p.getInt("length"),
                ) ?: error("not cached")
                // Base64 because JSON carries only text. byteLength is the count actually read,
                // which can be smaller than length near the end (offset 2990, length 64 on 3000
                // bytes gives 10).
                mapOf("base64" to Base64.encodeToString(bytes, Base64.NO_WRAP), "byteLength" to bytes.size)
            }
            "copyPrepare" -> {
                // copy is false when a cached file already matches the name and size, so the page
                // need not stream the bytes.
                val (path, copy) = NativeMediaCatalog.prepareCopy(activity, p.getString("name"), p.getLong("size"))
                mapOf("path" to path, "copy" to copy)
            }
            "copyFinish" -> mapOf("path" to NativeMediaCatalog.finishCopy(activity))
            "copyAbort" -> {
                NativeMediaCatalog.abortCopy()
                emptyMap()
            }
            "probe" -> NativeMediaProbe.probe(activity, p.getString("filePath"))
            "extractAudio" -> NativeMediaProbe.extractAudio(
                activity, p.getString("filePath"), p.getDouble("startTimeSec"), p.getDouble("endTimeSec"),
            )
            "decodeStart" -> startResult(
                decode.start(
                    p.optString("filePath"), p.optString("fileName"), p.optLong("fileSize"),
                    p.optDouble("startSec", 0.0), p.optDouble("endSec", 0.0), p.optLong("byteLength"),
                ),
            )
            "decodeOpen" -> startResult(decode.openAfterIngest())
            "decodePull" -> {
                val frame = decode.pull()
                // A non-empty error string is a failure and becomes the error reply.
                if (frame.error.isNotEmpty()) error(frame.error)
                if (frame.done) {
                    mapOf("done" to true)
                } else {
                    // The frame goes out as a binary message before this call's JSON reply. The
                    // session's single writer keeps that order, so the page receives the packet
                    // before its metadata.
                    frame.packet?.let { session.sendBinary(it) }
                    mapOf("done" to false, "ptsSec" to frame.ptsSec, "width" to frame.width, "height" to frame.height)
                }
            }
            "decodeClose" -> {
                decode.close()
                emptyMap()
            }
            "exportStart" -> {
                // Returns null on success or an error text, which is thrown so the reply carries
                // it.
                val err = export.start(
                    p.optString("outputPath"), p.getInt("width"), p.getInt("height"), p.optInt("bitrate"),
                    p.optString("codec"), p.optString("encoderName"), p.optInt("audioChannels"), p.optInt("audioSampleRate"),
                )
                if (err != null) error(err)
                emptyMap()
            }
            "exportFinish" -> export.finish().let {
                mapOf(
                    "success" to it.success, "error" to it.error, "outputPath" to it.outputPath,
                    "fileSize" to it.fileSize, "frames" to it.frames,
                )
            }
            "promptSaveFile" -> {
                // Returns null so no reply is sent now; the save dialog answers later with this id
                // through reply or fail.
                activity.requestSave(id, p.optString("suggestedName"))
                null
            }
            "share" -> {
                val path = p.getString("path")
                activity.share(
                    if (path.startsWith("content:")) {
                        Uri.parse(path)
                    } else {
                        FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", File(path))
                    },
                )
                emptyMap()
            }
            "toggleFullscreen" -> mapOf("fullscreen" to onMainThread { activity.toggleFullscreen() })
            "otaEligibility" -> OtaEligibility.check(activity).let {
                mapOf(
                    "eligible" to it.eligible, "nativeOta" to it.nativeOta, "buildKind" to it.buildKind,
                    "tfpNative" to it.tfpNative, "simEnv" to it.simEnv, "integrityLevel" to it.integrityLevel,
                    "activeVersion" to it.activeVersion, "bundleVersion" to it.bundleVersion,
                    "restrictionsClean" to it.restrictionsClean, "reason" to it.reason,
                )
            }
            "otaStage" -> {
                // Any path other than the staging path is refused, and the bytes go to
                // stagingFile, not to the given path.
                if (!OtaStore.isStagingPath(activity, p.getString("path"))) error("not the OTA staging path")
                val staging = OtaStore.stagingFile(activity)
                staging.parentFile?.mkdirs()
                // append false truncates and true adds, so a large pack arrives in pieces; the
                // reply gives the total staged so far (50, then 100, for two 50-byte halves).
                FileOutputStream(staging, p.optBoolean("append")).use {
                    it.write(Base64.decode(p.getString("base64"), Base64.DEFAULT))
                }
                mapOf("size" to staging.length())
            }
            "otaFinalize" -> {
                val done = OtaStore.finalize(
                    activity, p.getString("sha256"), p.getString("version"), p.optString("kind", OtaStore.KIND_FULL),
                )
                // A failed finalize throws its error; on success the web pack reloads before the
                // reply goes out.
                if (!done.ok) error(done.error)
                activity.reloadWebPack()
                mapOf("ok" to true)
            }
            "otaClear" -> {
                OtaStore.clear(activity)
                activity.reloadWebPack()
                emptyMap()
            }
            "attestKey" -> OtaAttest.publicKeyBase64().let { (x, y) -> mapOf("x" to x, "y" to y) }
            "attestSign" -> {
                val signed = OtaAttest.sign(Base64.decode(p.getString("challenge"), Base64.DEFAULT))
                if (!signed.ok) error(signed.error)
                mapOf("signature" to Base64.encodeToString(signed.signature, Base64.NO_WRAP))
            }
            else -> error("unknown method: $method")
        }

    private fun startResult(start: NativeDecodeSession.StartResult): Map<String, Any?> {
        // A start error is thrown, so the page gets an error reply rather than partial fields.
        start.error?.let { error(it) }
        return mapOf(
            "ingest" to start.ingest, "width" to start.width, "height" to start.height,
            "fps" to start.fps, "durationSec" to start.durationSec,
        )
    }

    private fun <T> onMainThread(block: () -> T): T {
        // Already on the main thread, the block runs directly; posting it and waiting here would
        // block forever.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(block)
        activity.runOnUiThread(task)
        // get blocks until the UI thread has run the task and rethrows any failure, wrapped.
        return task.get()
    }

    /** To [session], or to every open session when it is null. */
    private fun send(session: LocalWsServer.Session?, id: Int, result: Map<String, Any?>?, error: String? = null) {
        // ok is true exactly when no error is given; a null result is sent as an empty object.
        val message = JSONObject().put("id", id).put("ok", error == null)
        if (error == null) message.put("result", JSONObject(result ?: emptyMap<String, Any?>())) else message.put("error", error)
        val text = message.toString()
        // A null session broadcasts to every open session; if no server is set, the message is
        // dropped.
        if (session != null) session.sendText(text) else ws?.broadcastText(text)
    }

    companion object {
        private const val TAG = "RTS-Bridge"
    }
}
