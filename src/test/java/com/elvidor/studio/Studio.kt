/*
 * Studio boots MainActivity under Robolectric and plays the WebView's side by calling its clients
 * directly. Bridge plays the page's side over a real WebSocket to the activity's loopback server.
 * Replies are keyed by request id and picked up with pumpUntil, which idles the main looper
 * between polls so that work posted there can run. The free helpers build binary packets and v1
 * web packs. PickedMedia serves picked files from the cache the way a document provider would.
 */
package com.elvidor.studio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The page URL the activity must load first and serve from its pack.
 */
const val APP_URL = "https://shell.rts-studio.example/index.html"

/** MainActivity as Robolectric starts it, played the way its WebView and page would. */
class Studio : Closeable {
    /**
     * setup() takes the activity through its start-up lifecycle to resumed and visible.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * The WebView is taken to be the first child of the content view.
     */
    val webView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Calls shouldInterceptRequest the way the WebView would; null means the activity does not
     * serve the URL.
     */
    fun fetch(url: String, headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        webView.webViewClient.shouldInterceptRequest(webView, PageRequest(Uri.parse(url), headers))

    fun page(path: String = "index.html"): String =
        fetch("https://shell.rts-studio.example/$path")!!.data.readBytes().toString(Charsets.UTF_8)

    /** The WS port and token, as the bootstrap in index.html hands them to the page. */
    val port by lazy { Regex("__NATIVE_WS_PORT=(\\d+)").find(page())!!.groupValues[1].toInt() }
    /**
     * Both values are parsed once from the served index page. The token must be word characters
     * only to match.
     */
    val token by lazy { Regex("__RTS_NATIVE_WS_TOKEN__=\"(\\w+)\"").find(page())!!.groupValues[1] }

    /**
     * Defaults to the app origin and the real token; StartTest passes other values to test the
     * guard.
     */
    fun connect(origin: String? = "https://shell.rts-studio.example", token: String = this.token) =
        Bridge(port, token, origin)

    /**
     * A plain HTTP request to the same loopback port, with an optional Range header.
     */
    fun http(method: String, target: String, range: String? = null): HttpResponse<ByteArray> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$target"))
            .method(method, HttpRequest.BodyPublishers.noBody())
        range?.let { request.header("Range", it) }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
    }

    override fun close() {
        // Unwinds the lifecycle in reverse order of setup.
        controller.pause().stop().destroy()
    }
}

/**
 * A minimal main-frame GET with no gesture and no redirect, enough for the WebView client
 * callbacks.
 */
class PageRequest(private val url: Uri, private val headers: Map<String, String> = emptyMap()) : WebResourceRequest {
    override fun getUrl() = url
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

/** The page's side of the bridge: JSON requests and binary messages over the real WebSocket. */
class Bridge(port: Int, token: String, origin: String?) : WebSocket.Listener, Closeable {
    /**
     * Holds finished replies by id. It is concurrent because listener callbacks fill it on client
     * threads while the test thread removes entries.
     */
    private val replies = ConcurrentHashMap<Int, JSONObject>()
    /**
     * Fragments of the current text message build up here until the last one arrives.
     */
    private val text = StringBuilder()
    private val binary = ByteArrayOutputStream()
    /**
     * Complete binary messages, which pullAll takes with a blocking take.
     */
    val binaries = java.util.concurrent.LinkedBlockingQueue<ByteArray>()
    val pongs = java.util.concurrent.LinkedBlockingQueue<ByteArray>()
    private var nextId = 1
    /**
     * join() blocks until the handshake finishes, and a refused handshake throws
     * CompletionException. The Origin header is left off when origin is null.
     */
    val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .apply { origin?.let { header("Origin", it) } }
        .buildAsync(URI("ws://127.0.0.1:$port/?token=$token"), this).join()

    /**
     * Once the final fragment arrives, the reply is parsed, stored under its id and the buffer
     * reset.
     */
    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) {
            val reply = JSONObject(text.toString())
            replies[reply.getInt("id")] = reply
            text.setLength(0)
        }
        // java.net.http delivers only as many messages as are requested. Each callback therefore
        // asks for one more, or the listener would stall.
        ws.request(1)
        return null
    }

    /**
     * Copies the bytes out of the buffer, which may be reused once the callback returns.
     */
    override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        binary.write(ByteArray(data.remaining()).also { data.get(it) })
        if (last) binaries.add(binary.toByteArray()).also { binary.reset() }
        ws.request(1)
        return null
    }

    /**
     * Keeps each pong payload for comparison with the ping.
     */
    override fun onPong(ws: WebSocket, data: ByteBuffer): CompletionStage<*>? {
        pongs.add(ByteArray(data.remaining()).also { data.get(it) })
        ws.request(1)
        return null
    }

    /** Sends a request without waiting; returns its id. */
    fun send(method: String, params: Map<String, Any?> = emptyMap()): Int {
        // Ids start at 1 and rise by one per call; RulesTest sends id 99 by hand, outside this
        // counter.
        val id = nextId++
        socket.sendText(JSONObject().put("id", id).put("method", method).put("params", JSONObject(params)).toString(), true).join()
        return id
    }

    /**
     * Runs the main looper until the reply with this id arrives, then removes it so each reply is
     * taken once.
     */
    fun await(id: Int): JSONObject = pumpUntil { replies.remove(id) }

    fun call(method: String, params: Map<String, Any?> = emptyMap()) = await(send(method, params))

    /**
     * result asserts ok and returns the result object; error asserts not ok and returns the error
     * text.
     */
    fun result(method: String, params: Map<String, Any?> = emptyMap()): JSONObject =
        call(method, params).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

    fun error(method: String, params: Map<String, Any?> = emptyMap()): String =
        call(method, params).also { assertFalse(it.toString(), it.getBoolean("ok")) }.getString("error")

    /**
     * Each binary message goes out as one final frame.
     */
    fun sendBinary(bytes: ByteArray) {
        socket.sendBinary(ByteBuffer.wrap(bytes), true).join()
    }

    override fun close() {
        // Sends a normal closure and waits until it has been sent.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }
}

/** Runs the main looper until [poll] gives a value. */
fun <T> pumpUntil(timeoutMs: Long = 15_000, poll: () -> T?): T {
    // The looper is idled before each poll, and the deadline is checked only after polling, so a
    // value ready on the last pass still counts. A timeout throws IllegalStateException from
    // check.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        poll()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
}

/** A binary message: a little-endian u32 magic, then [header] more bytes of header, then [body]. */
fun packet(magic: Int, body: ByteArray, vararg header: Int): ByteArray =
    ByteBuffer.allocate(4 + header.size * 4 + body.size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(magic).apply { header.forEach { putInt(it) } }.put(body).array()

/** An RTSPACK1 web pack of (path, mime, body) entries. */
fun webPack(vararg files: Triple<String, String, String>): ByteArray {
    val bodies = files.map { it.third.toByteArray() }
    // The header is 20 bytes: an 8-byte magic and three u32s (1, 1, entry count). Each entry takes
    // 20 bytes plus its path and mime: u16 length, path, u16 length, mime, u64 offset, u64 size.
    // For one entry a/app.js of type text/javascript, the first body starts at 20 + 20 + 8 + 15 =
    // 63.
    var offset = 20 + files.sumOf { 20 + it.first.length + it.second.length }
    val out = ByteBuffer.allocate(offset + bodies.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RTSPACK1".toByteArray()).putInt(1).putInt(1).putInt(files.size)
    files.forEachIndexed { i, (path, mime, _) ->
        out.putShort(path.length.toShort()).put(path.toByteArray()).putShort(mime.length.toShort()).put(mime.toByteArray())
        // Offsets count from the start of the pack and grow by each body's size, so the bodies
        // follow the table in entry order.
        out.putLong(offset.toLong()).putLong(bodies[i].size.toLong())
        offset += bodies[i].size
    }
    bodies.forEach { out.put(it) }
    return out.array()
}

/** A document provider like the system picker's: content://test.media/NAME serves cacheDir/picked/NAME. */
class PickedMedia : ContentProvider() {
    /**
     * Only the last path segment is used, so any earlier segments of the URI are ignored.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, "picked/${uri.lastPathSegment}")

    override fun onCreate() = true
    /**
     * Always returns one row with the display name and file size, whatever projection or selection
     * is asked for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length()))
        }
    /**
     * Opens the file read-only, whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "video/mp4"
    /**
     * Writes are not supported: insert gives null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "test.media"

        /** Puts [bytes] where the provider serves them and returns the document's URI. */
        fun add(context: android.content.Context, name: String, bytes: ByteArray): Uri {
            // Creates the picked folder first, so the write has a directory to land in.
            File(context.cacheDir, "picked").mkdirs()
            File(context.cacheDir, "picked/$name").writeBytes(bytes)
            return Uri.parse("content://$AUTHORITY/$name")
        }
    }
}
