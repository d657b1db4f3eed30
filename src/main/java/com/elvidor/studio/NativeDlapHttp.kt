/*
 * Serves media files by byte range in two ways: serve answers a WebView request with a
 * WebResourceResponse whose body is a length-capped file stream, and handleLoopback writes a raw
 * HTTP/1.1 response to a socket itself. Both take the file name from the last path segment, the
 * expected size from the "s" query parameter and an optional "bytes=start-end" Range header. They
 * then wait on NativeMediaCatalog.waitForRead for a snapshot, waiting again while a live snapshot
 * has not yet reached the requested end. Finally they pick 200, 206, 404 or 416 from the
 * snapshot's file, total and available values.
 */
package com.elvidor.studio

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.Socket
import java.net.SocketException
import java.util.Locale

/**
 * Holds no state, so the WebView path and the loopback path can call it at the same time.
 */
object NativeDlapHttp {
    private const val TAG = "RTS-DlapHttp"
    const val MAGIC_RTSC: Int = 0x52545343 // 'RTSC'
    const val PATH_PREFIX = "__rts_dlap__"

    /**
     * Leading slashes are trimmed first, so "/__rts_dlap__/a.mp4" and "/__rts_dlap__" match, but
     * "/__rts_dlap__x" does not.
     */
    fun matches(uri: Uri): Boolean {
        val path = uri.path.orEmpty().trimStart('/')
        return path.startsWith("$PATH_PREFIX/") || path == PATH_PREFIX
    }

    fun serve(context: Context, request: WebResourceRequest): WebResourceResponse {
        val uri = request.url
        // A request for the bare prefix has no file segment, so the name becomes empty.
        val name = uri.pathSegments.lastOrNull().orEmpty().takeIf { it != PATH_PREFIX } ?: ""
        val fileName = Uri.decode(name)
        val size = uri.getQueryParameter("s")?.toLongOrNull() ?: 0L
        // The header map is keyed case-sensitively, so both spellings are tried.
        val rangeHeader = request.requestHeaders["Range"] ?: request.requestHeaders["range"]
        var start = 0L
        var end = -1L
        // For "bytes=100-" the start is 100 and the end stays -1, which means "to the end of the
        // file".
        if (!rangeHeader.isNullOrBlank() && rangeHeader.startsWith("bytes=")) {
            rangeHeader.removePrefix("bytes=").split("-", limit = 2).also {
                start = it.getOrNull(0)?.toLongOrNull() ?: 0L
                end = it.getOrNull(1)?.toLongOrNull() ?: -1L
            }
        }
        // With an open end, the first wait only asks for the start byte to be readable.
        val wantEnd = if (end >= 0) end else start
        // Waits up to 8 seconds. A null result means the catalog could not supply the file, and
        // the request gets a 404.
        var snap = NativeMediaCatalog.waitForRead(context, fileName, size, wantEnd, 8000L)
        if (snap == null) {
            Log.w(TAG, "intercept 404 name=$fileName size=$size")
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                HttpURLConnection.HTTP_NOT_FOUND,
                "Not Found",
                mapOf("Cache-Control" to "no-cache"),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
        // For a live snapshot that cannot yet cover the request, waits again for the explicit end,
        // or for Long.MAX_VALUE / 4 when the end is open. If that second wait returns null, the
        // first snapshot is kept.
        if (snap.live && (end < 0 || end >= snap.available)) {
            val refreshed = NativeMediaCatalog.waitForRead(
                context,
                fileName,
                size,
                if (end < 0) Long.MAX_VALUE / 4 else end,
                8000L,
            )
            if (refreshed != null) snap = refreshed
        }
        // Prefers snap.file and falls back to snap.dest. A 404 is returned only when neither is a
        // regular file.
        val file = when {
            snap.file.isFile -> snap.file
            snap.dest?.isFile == true -> snap.dest!!
            else -> return WebResourceResponse(
                "text/plain",
                "utf-8",
                HttpURLConnection.HTTP_NOT_FOUND,
                "Not Found",
                mapOf("Cache-Control" to "no-cache"),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
        // For a live snapshot still short of its declared total, the declared total is reported,
        // even though fewer bytes may be on disk.
        val total = if (snap.live && snap.total > snap.available) snap.total else file.length()
        var finish = if (end < 0) total - 1 else end
        var begin = start
        // An empty file gives begin 0 and finish -1, so len is 0 and the reply is a 200 with no
        // body.
        if (total <= 0L) {
            begin = 0
            finish = -1
        } else {
            begin = begin.coerceIn(0, total)
            // A start at or past the end of the file cannot be served.
            if (begin >= total) {
                return WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    416,
                    "Range Not Satisfiable",
                    mapOf("Content-Range" to "bytes */$total"),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }
            // Example: with total 1000 and "bytes=900-2000", begin is 900 and finish becomes 999.
            // That gives len 100 and a 206 reply with "bytes 900-999/1000".
            finish = finish.coerceIn(begin, total - 1)
        }
        val len = if (finish >= begin) finish - begin + 1 else 0L
        val stream = FileInputStream(file)
        var skipped = 0L
        // skip may move fewer bytes than asked, so it is repeated. A zero result stops the loop.
        while (skipped < begin) {
            val step = stream.skip(begin - skipped)
            if (step <= 0L) break
            skipped += step
        }
        // Caps the body at len, so the WebView gets no bytes past finish.
        val limited: InputStream = LimitedInputStream(stream, len)
        val headers = HashMap<String, String>()
        headers["Accept-Ranges"] = "bytes"
        headers["Cache-Control"] = "private, max-age=3600"
        // A request for the whole file, such as "bytes=0-", is not partial and is answered with
        // 200.
        val partial = begin > 0 || (total > 0 && finish < total - 1)
        if (partial) {
            headers["Content-Range"] = "bytes $begin-$finish/$total"
        }
        val mime = mimeFor(fileName)
        Log.i(TAG, "intercept $fileName ${if (partial) 206 else 200} bytes=$begin-$finish/$total")
        return WebResourceResponse(
            mime,
            null,
            if (partial) 206 else 200,
            if (partial) "Partial Content" else "OK",
            headers,
            limited,
        )
    }

    /**
     * Returns false only when the path is not under the prefix, leaving the request to the caller.
     * Otherwise it always writes a response and returns true. target is the path plus query, so it
     * is prefixed with a host just to be parsed.
     */
    fun handleLoopback(
        context: Context,
        method: String,
        target: String,
        requestHeaders: String,
        socket: Socket,
        authToken: String,
    ): Boolean {
        val uri = Uri.parse("http://127.0.0.1$target")
        if (!matches(uri)) return false
        // CORS preflight is answered before the token check, since preflight requests carry no
        // token.
        if (method == "OPTIONS") {
            writeHeaders(
                socket,
                204,
                "No Content",
                mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Access-Control-Allow-Private-Network" to "true",
                    "Access-Control-Allow-Methods" to "GET, HEAD, OPTIONS",
                    "Access-Control-Allow-Headers" to "Range",
                    "Access-Control-Expose-Headers" to "Content-Range, Accept-Ranges, Content-Length",
                    "Content-Length" to "0",
                    "Connection" to "close",
                ),
            )
            return true
        }
        // An empty authToken turns the token check off.
        if (authToken.isNotEmpty() && uri.getQueryParameter("token").orEmpty() != authToken) {
            Log.w(TAG, "dlap http rejected token")
            writeHeaders(
                socket,
                403,
                "Forbidden",
                mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Content-Length" to "0",
                    "Connection" to "close",
                ),
            )
            return true
        }
        val segs = uri.pathSegments
        val rawName = segs.lastOrNull().orEmpty().takeIf { it != PATH_PREFIX } ?: ""
        val fileName = Uri.decode(rawName)
        val size = uri.getQueryParameter("s")?.toLongOrNull() ?: 0L
        // header returns an empty string when Range is absent, so the prefix test alone is enough.
        val rangeHeader = header(requestHeaders, "Range")
        var start = 0L
        var end = -1L
        if (rangeHeader.startsWith("bytes=")) {
            rangeHeader.removePrefix("bytes=").split("-", limit = 2).also {
                start = it.getOrNull(0)?.toLongOrNull() ?: 0L
                end = it.getOrNull(1)?.toLongOrNull() ?: -1L
            }
        }
        val wantEnd = if (end >= 0) end else start
        // The loopback path waits up to 180 seconds, far longer than the WebView path.
        var snap = NativeMediaCatalog.waitForRead(context, fileName, size, wantEnd, 180_000L)
        if (snap == null) {
            Log.w(TAG, "dlap http 404 name=$fileName size=$size")
            writeHeaders(
                socket,
                404,
                "Not Found",
                mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Content-Length" to "0",
                    "Connection" to "close",
                ),
            )
            return true
        }
        // An open end waits for as much of the live file as possible. An explicit end past what is
        // available waits for that end only.
        if (snap.live && end < 0) {
            val ready = NativeMediaCatalog.waitForRead(context, fileName, size, Long.MAX_VALUE / 4, 180_000L)
            if (ready != null) snap = ready
        } else if (snap.live && end >= snap.available) {
            val refreshed = NativeMediaCatalog.waitForRead(context, fileName, size, end, 180_000L)
            if (refreshed != null) snap = refreshed
        }
        val file = when {
            snap.file.isFile -> snap.file
            snap.dest?.isFile == true -> snap.dest!!
            else -> {
                Log.w(TAG, "dlap http missing file after wait name=$fileName")
                writeHeaders(
                    socket,
                    404,
                    "Not Found",
                    mapOf(
                        "Access-Control-Allow-Origin" to "*",
                        "Content-Length" to "0",
                        "Connection" to "close",
                    ),
                )
                return true
            }
        }
        // For a live snapshot that has caught up, total is the larger of the file length and
        // available.
        val total = when {
            !snap.live -> file.length()
            snap.total > snap.available -> snap.total
            else -> file.length().coerceAtLeast(snap.available)
        }
        val finish = if (end < 0) total - 1 else end
        // total is clamped at zero first, so coerceIn never gets an empty range.
        var begin = start.coerceIn(0L, total.coerceAtLeast(0L))
        // A start at or past the end of a non-empty file cannot be served.
        if (total > 0 && begin >= total) {
            writeHeaders(
                socket,
                416,
                "Range Not Satisfiable",
                mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Content-Range" to "bytes */$total",
                    "Content-Length" to "0",
                    "Connection" to "close",
                ),
            )
            return true
        }
        // With total 0, fin is -1, giving len 0 and a headers-only reply.
        val fin = if (total > 0) finish.coerceIn(begin, total - 1) else -1L
        val len = if (fin >= begin) fin - begin + 1 else 0L
        val partial = begin > 0 || (total > 0 && fin < total - 1)
        val mime = mimeFor(fileName)
        // A linked map keeps the header order on the wire. Content-Length is sent explicitly
        // because the connection closes after the body.
        val headers = linkedMapOf(
            "Access-Control-Allow-Origin" to "*",
            "Access-Control-Allow-Private-Network" to "true",
            "Access-Control-Expose-Headers" to "Content-Range, Accept-Ranges, Content-Length",
            "Accept-Ranges" to "bytes",
            "Content-Type" to mime,
            "Content-Length" to len.toString(),
            "Cache-Control" to "private, max-age=3600",
            "Connection" to "close",
        )
        if (partial) headers["Content-Range"] = "bytes $begin-$fin/$total"
        Log.i(
            TAG,
            "dlap http $method $fileName ${if (partial) 206 else 200} bytes=$begin-$fin/$total live=${snap.live} avail=${snap.available}",
        )
        // A client that has already disconnected surfaces here as a SocketException.
        try {
            writeHeaders(socket, if (partial) 206 else 200, if (partial) "Partial Content" else "OK", headers)
        } catch (_: SocketException) {
            Log.i(TAG, "dlap http client abort before body $fileName")
            return true
        }
        // HEAD requests and empty ranges get headers only.
        if (method == "HEAD" || len <= 0) return true
        // Checks the file again after the headers are sent. If it is gone, the reply ends without
        // a body.
        val source = when {
            file.isFile -> file
            snap.dest?.isFile == true -> snap.dest!!
            else -> return true
        }
        try {
            // Copies in 64 KiB chunks from begin. If the file ends before len bytes, the loop
            // stops and the body is shorter than Content-Length.
            RandomAccessFile(source, "r").use { raf ->
                raf.seek(begin)
                val buf = ByteArray(65536)
                var remaining = len
                val out = socket.getOutputStream()
                while (remaining > 0) {
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    remaining -= n.toLong()
                }
                out.flush()
            }
        } catch (_: SocketException) {
            Log.i(TAG, "dlap http client abort $fileName after $begin")
        } catch (_: IOException) {
            Log.i(TAG, "dlap http write end $fileName")
        }
        return true
    }

    /**
     * Matching ignores case, so "clip.MOV" maps to video/quicktime. A missing or unknown extension
     * falls back to video/mp4.
     */
    private fun mimeFor(name: String): String = when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        "m4v" -> "video/x-m4v"
        else -> "video/mp4"
    }

    /**
     * Splits the raw header block on CRLF and returns the trimmed value of the first line whose
     * name matches case-insensitively, or an empty string. Including the colon in the prefix means
     * "Range:" does not match "Range-X:".
     */
    internal fun header(headers: String, name: String): String {
        val prefix = "$name:"
        return headers.split("\r\n").firstNotNullOfOrNull { line ->
            if (line.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)) line.substring(prefix.length).trim() else null
        }.orEmpty()
    }

    /**
     * Writes the status line, each header and the ending blank line in US-ASCII, then flushes. The
     * socket is left open so a body can follow.
     */
    internal fun writeHeaders(socket: Socket, code: Int, reason: String, headers: Map<String, String>) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
        headers.forEach { (k, v) -> sb.append(k).append(": ").append(v).append("\r\n") }
        sb.append("\r\n")
        val out = socket.getOutputStream()
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
        out.flush()
    }

    /**
     * Caps reads at left bytes and reports end of stream once they are used up, whatever the inner
     * stream still holds.
     */
    private class LimitedInputStream(
        private val inner: InputStream,
        private var left: Long,
    ) : InputStream() {
        override fun read(): Int {
            if (left <= 0) return -1
            val value = inner.read()
            // Only a real byte uses up the budget. End of stream leaves left unchanged.
            if (value >= 0) left--
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            // Example: with len 65536 and left 100, only 100 bytes are requested from inner.
            val want = minOf(len.toLong(), left).toInt()
            val readCount = inner.read(b, off, want)
            if (readCount > 0) left -= readCount
            return readCount
        }

        /**
         * Reports the remaining budget, not the bytes the inner stream can deliver without
         * blocking.
         */
        override fun available(): Int = minOf(left, Int.MAX_VALUE.toLong()).toInt()

        /**
         * Closing also closes the file stream passed in by serve.
         */
        override fun close() {
            inner.close()
        }
    }
}
