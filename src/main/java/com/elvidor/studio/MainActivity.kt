/*
 * Hosts a single-page web app in a WebView, serving its files from an in-memory pack under an
 * HTTPS app host and connecting it to native features. onCreate loads the pack, starts a loopback
 * WebSocket/HTTP server with a fresh random token, builds the bridge that handles that server's
 * messages, configures the WebView and only then loads the start URL. The same bootstrap script
 * reaches pages in up to three ways: as a document-start script when supported, through evaluation
 * in onPageStarted, and as a script tag spliced into each served index.html. That script carries
 * platform flags, pack source, version, port and token. The file-open and save dialogs each keep
 * one pending callback or request id, which their result handlers consume and clear.
 */
package com.elvidor.studio

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private lateinit var nativeBridge: RtsNativeBridge
    /**
     * Set in onShowFileChooser and cleared by the openDocuments handler, which must answer it
     * exactly once.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A non-null value means a save dialog is open, and further save requests are refused until
     * its result arrives.
     */
    private var pendingSaveRpcId: Int? = null
    @Volatile private var webPack: WebPack? = null
    @Volatile private var packSource = "bundle"
    @Volatile private var packVersion = BuildConfig.VERSION_NAME
    private var wsServer: LocalWsServer? = null
    /**
     * startWsServer fills in the port and token; while the port is 0, bootstrapScript leaves out
     * the native WS globals.
     */
    private var wsPort = 0
    private var wsToken = ""

    private val openDocuments =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = uploadCallback ?: return@registerForActivityResult
            uploadCallback = null
            // A cancelled picker is still answered, with null, so the page's pending file request
            // completes.
            if (result.resultCode != RESULT_OK) {
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }
            val data = result.data
            // A single pick arrives in data and a multiple pick in clipData; both can carry the
            // same Uri, so distinct drops repeats, e.g. [a] plus [a, b] gives [a, b].
            val uris = buildList {
                data?.data?.let { add(it) }
                data?.clipData?.let { clip ->
                    for (index in 0 until clip.itemCount) add(clip.getItemAt(index).uri)
                }
            }.distinct()
            NativeMediaCatalog.register(this, uris)
            callback.onReceiveValue(uris.toTypedArray())
        }

    private val createDocument =
        registerForActivityResult(
            object : ActivityResultContract<Pair<String, String>, Uri?>() {
                // The input pair is (suggested file name, MIME type).
                override fun createIntent(context: Context, input: Pair<String, String>): Intent =
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = input.second
                        putExtra(Intent.EXTRA_TITLE, input.first)
                    }

                // Any result other than RESULT_OK, or RESULT_OK without data, becomes null, which
                // the handler reports as cancelled.
                override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
                    if (resultCode == Activity.RESULT_OK) intent?.data else null
            },
        ) { uri ->
            val id = pendingSaveRpcId ?: return@registerForActivityResult
            pendingSaveRpcId = null
            if (uri == null) {
                nativeBridge.reply(id, mapOf("success" to false, "cancelled" to true))
            } else {
                nativeBridge.reply(
                    id,
                    mapOf("success" to true, "cancelled" to false, "path" to uri.toString()),
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        NativeMediaCatalog.restore(this)
        // The pack is loaded before any request can reach LocalAssetClient; if no pack is found,
        // every asset request gets a 404.
        reloadWebPack()
        if (webPack == null && DEV_URL.isBlank()) {
            Log.e("RTS", "assets/web.pack missing — run npm run pack:web")
        }
        // The server must be running before the bridge is created and before any bootstrap script
        // is built, because both use its port and token.
        startWsServer()
        webView = WebView(this)
        nativeBridge = RtsNativeBridge(this).also { it.setWs(wsServer) }
        // The handlers are attached only after nativeBridge is assigned, since the lambdas
        // dereference it.
        wsServer?.onText = { text, session -> nativeBridge.onWsText(text, session) }
        wsServer?.onBinary = { data, offset, length, session ->
            nativeBridge.onWsBinary(data, offset, length, session)
        }
        configureWebView()
        setContentView(webView)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back walks the WebView history first and closes the activity only when no
                // history is left.
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) webView.goBack() else finish()
                }
            },
        )
        webView.loadUrl(startUrl())
    }

    private fun configureWebView() {
        WebView.setWebContentsDebuggingEnabled(true)
        // 注：Document-Start Script 在 DOM 解析前注入，保证平台标识与原生分流输入先于任何引擎代码执行。
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The document-start script is limited to these origin rules, so pages from other
            // origins do not receive it.
            val bootstrapOrigins = bootstrapOrigins()
            WebViewCompat.addDocumentStartJavaScript(webView, nativeBootstrap(), bootstrapOrigins)
            Log.i("RTS", "document-start bootstrap origins=$bootstrapOrigins")
        } else {
            // Without document-start support, the bootstrap comes only from onPageStarted
            // evaluation and the tag spliced into index.html.
            Log.w("RTS", "DOCUMENT_START_SCRIPT unsupported; using onPageStarted inject")
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
        }
        webView.setBackgroundColor(getColor(R.color.rts_background))
        webView.webViewClient = LocalAssetClient(this)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                val level = when (message.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
                    ConsoleMessage.MessageLevel.WARNING -> Log.WARN
                    else -> Log.INFO
                }
                Log.println(
                    level,
                    "RTS-Web",
                    "${message.message()} @ ${message.sourceId()}:${message.lineNumber()}",
                )
                // Returning true marks the message as handled once it has been copied to logcat.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                Log.i("RTS", "permission ${request.origin} ${request.resources.joinToString()}")
                // Only the app's own origins get camera or microphone; any other page or frame is
                // denied.
                if (originAllowed(request.origin.toString())) request.grant(request.resources) else request.deny()
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An earlier chooser that is still pending is resolved with null before its
                // callback is replaced.
                uploadCallback?.onReceiveValue(null)
                uploadCallback = callback
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    // Multiple selection follows the chooser mode the page asked for.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }
                openDocuments.launch(intent)
                // Returning true tells WebView that the callback will be answered later, from
                // openDocuments.
                return true
            }
        }
    }

    /** 注：打开系统“创建文档”对话框，结果通过 nativeBridge 按 id 回复 */
    fun requestSave(id: Int, suggestedName: String) {
        // Because this runs on the UI thread, as the result handler does, checking and setting
        // pendingSaveRpcId cannot interleave; a second request fails at once under its own id.
        runOnUiThread {
            if (pendingSaveRpcId != null) {
                nativeBridge.fail(id, "Another save dialog is already open")
                return@runOnUiThread
            }
            pendingSaveRpcId = id
            // A blank name falls back to a default, and the extension picks the MIME type, e.g.
            // "clip.MOV" gives video/quicktime.
            val name = suggestedName.ifBlank { "rts-export.bin" }
            val mime = mimeForSaveName(name)
            Log.i("RTS", "promptSaveFile name=$name mime=$mime")
            try {
                createDocument.launch(name to mime)
            } catch (e: Exception) {
                // Clearing the id when the launch fails lets the next save request go ahead.
                pendingSaveRpcId = null
                nativeBridge.fail(id, e.message ?: "Save dialog failed")
            }
        }
    }

    /**
     * Switches the system bars, using the bars behavior as the state: swipe-to-reveal means they
     * are currently hidden. Returns true when the bars were just hidden and false when they were
     * just shown.
     */
    fun toggleFullscreen(): Boolean {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val entering = controller.systemBarsBehavior == WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (entering) {
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        } else {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        return !entering
    }

    /**
     * Null when no pack was found.
     */
    internal fun currentPack(): WebPack? = webPack
    /**
     * Rebuilt on every call, so it always reflects the current pack source, version, port and
     * token.
     */
    internal fun nativeBootstrap(): String = bootstrapScript(packSource, packVersion, wsPort, wsToken)

    /**
     * A configured dev URL forces the source label "vite". With no pack found, the source is
     * "bundle" and the version comes from OtaStore.bundleVersion().
     */
    fun reloadWebPack() {
        val best = WebPack.loadBest(this, assets)
        webPack = best?.pack
        packSource = if (DEV_URL.isNotBlank()) "vite" else best?.source ?: "bundle"
        packVersion = best?.version ?: OtaStore.bundleVersion()
    }

    fun share(uri: Uri) {
        runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND).apply {
                // An unknown content type falls back to a generic binary type so that share
                // targets can still be offered.
                type = contentResolver.getType(uri) ?: "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.share_export)))
            } catch (e: ActivityNotFoundException) {
                Log.e("RTS", "No share target", e)
            }
        }
    }

    override fun onDestroy() {
        // The check avoids touching webView when the lateinit was never set.
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.destroy()
        }
        wsServer?.stop()
        wsServer = null
        super.onDestroy()
    }

    /** 注：以随机令牌启动本地回环 WebSocket/HTTP 服务 */
    private fun startWsServer() {
        // A new token of 32 hex characters (16 random bytes) is made on every start. originAllowed
        // is handed to the server as its origin check, and the same token goes to loopback HTTP
        // handling.
        wsToken = randomToken()
        wsServer = LocalWsServer(wsToken, ::originAllowed).also {
            it.onHttp = { method, target, headers, socket ->
                NativeDlapHttp.handleLoopback(this, method, target, headers, socket, wsToken)
            }
        }
        // start() returns the bound port, which bootstrap scripts then publish.
        wsPort = wsServer!!.start()
        Log.i("RTS", "native WS 127.0.0.1:$wsPort")
    }

    companion object {
        private const val APP_HOST = "shell.rts-studio.example"
        private const val APP_URL = "https://$APP_HOST/index.html"
        private const val LOOPBACK_HOST = "127.0.0.1"

        // 注：为空时不使用开发服务器，加载打包的网页资源
        private const val DEV_URL = BuildConfig.DEV_WEB_URL

        /**
         * Matches an opening head tag with or without attributes, but not header: "<HEAD lang=x>"
         * matches, "<header>" does not.
         */
        private val HEAD_TAG = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)

        /**
         * The comparison ignores case; a null host becomes empty and is rejected.
         */
        fun isAppHost(host: String?): Boolean {
            val h = (host ?: "").lowercase()
            return h == APP_HOST || h == LOOPBACK_HOST || h == "localhost"
        }

        fun originAllowed(origin: String): Boolean {
            val value = origin.trim().trimEnd('/')
            if (value.isEmpty()) return true
            return value == "https://$APP_HOST" ||
                value == "https://$APP_HOST:443" ||
                value == "https://$LOOPBACK_HOST" ||
                value == "http://$LOOPBACK_HOST" ||
                value.startsWith("https://$LOOPBACK_HOST:") ||
                value.startsWith("http://$LOOPBACK_HOST:") ||
                value == "https://localhost" ||
                value == "http://localhost" ||
                value.startsWith("https://localhost:") ||
                value.startsWith("http://localhost:")
        }

        fun bootstrapOrigins(): Set<String> {
            val origins = linkedSetOf(
                "https://$APP_HOST",
                "https://$LOOPBACK_HOST",
                "https://localhost",
            )
            DEV_URL.trim().takeIf { it.isNotEmpty() }?.let { devUrl ->
                val uri = Uri.parse(devUrl)
                val scheme = uri.scheme
                val host = uri.host
                if (!scheme.isNullOrBlank() && !host.isNullOrBlank()) {
                    val port = uri.port
                    origins += if (port > 0) "$scheme://$host:$port" else "$scheme://$host"
                }
            }
            return origins
        }

        /**
         * Builds the script that sets the window globals. The WS globals appear only when the port
         * is positive and the token is not empty.
         */
        fun bootstrapScript(
            source: String,
            webVersion: String,
            wsPort: Int = 0,
            wsToken: String = "",
        ): String {
            val nativeWs = if (wsPort > 0 && wsToken.isNotEmpty()) {
                """
                window.__NATIVE_WS_PORT=$wsPort;
                window.__RTS_NATIVE_WS_TOKEN__="${wsToken.jsString()}";
                window.__NATIVE_WS_FEATURES__=["export"];
                """.trimIndent()
            } else {
                ""
            }
            return """
                window.__RTS_NATIVE_PLATFORM__="android";
                window.__RTS_NATIVE_DECODE_MODE__="self-decode-first";
                window.__RTS_DIST_SOURCE__="${source.jsString()}";
                window.__RTS_WEB_VERSION__="${webVersion.jsString()}";
                $nativeWs
            """.trimIndent()
        }

        /**
         * Backslashes are escaped first, so the backslashes added later for quotes and newlines
         * are not doubled again.
         */
        private fun String.jsString(): String =
            replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

        /**
         * The lowercased extension after the last dot picks the type; a name with no dot gives
         * application/octet-stream.
         */
        fun mimeForSaveName(name: String): String =
            when (name.substringAfterLast('.', "").lowercase()) {
                "csv" -> "text/plain"
                "json" -> "application/json"
                "txt" -> "text/plain"
                "zip" -> "application/zip"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "mp4", "m4v" -> "video/mp4"
                "mov" -> "video/quicktime"
                "webm" -> "video/webm"
                else -> "application/octet-stream"
            }

        private fun randomToken(): String =
            ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }

        /**
         * Uses the trimmed dev URL when one is set, otherwise the bundled app URL.
         */
        private fun startUrl(): String = DEV_URL.trim().ifEmpty { APP_URL }
    }

    private class LocalAssetClient(private val activity: MainActivity) : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            val url = request.url
            // Only https requests to app hosts are served here; returning null lets WebView load
            // everything else normally.
            if (url.scheme != "https" || !isAppHost(url.host)) return null
            // Requests accepted by NativeDlapHttp.matches are answered by it before any pack
            // lookup.
            if (NativeDlapHttp.matches(url)) return NativeDlapHttp.serve(activity, request)
            val path = url.path.orEmpty().removePrefix("/")
            // The api and v1 paths, bare or with sub-paths, pass through to normal loading.
            if (path.startsWith("api/") || path == "api" || path.startsWith("v1/") || path == "v1") return null
            // The root URL has an empty path and maps to index.html.
            val assetPath = path.ifBlank { "index.html" }
            val pack = activity.currentPack() ?: return notFound()
            val entry = pack.open(assetPath) ?: return notFound()
            // Every index.html, at any depth, gets the bootstrap script spliced in.
            val body = if (assetPath == "index.html" || assetPath.endsWith("/index.html")) {
                injectBootstrap(entry.bytes)
            } else {
                entry.bytes
            }
            // The type comes first from the pack entry when it is not blank, then from the JVM
            // guess by file name, then from mimeFor.
            val mime = entry.mime?.takeUnless { it.isBlank() }
                ?: URLConnection.guessContentTypeFromName(assetPath)
                ?: mimeFor(assetPath)
            // Parameters are stripped, so "text/html; charset=utf-8" yields "text/html", which
            // counts as text and is sent as utf-8; binary types get no encoding.
            val type = mime.substringBefore(';').trim()
            val textLike = type.startsWith("text/") || type.contains("json") || type.contains("javascript")
            val encoding = if (textLike) "utf-8" else null
            // Only the root index.html is sent as no-cache; nested index.html files get the
            // one-year immutable policy like other assets.
            val cacheControl = if (assetPath == "index.html") {
                // 注意：index.html 不可被 WebView HTTP 缓存
                "no-cache"
            } else {
                "public, max-age=31536000, immutable"
            }
            return WebResourceResponse(
                type,
                encoding,
                200,
                "OK",
                mapOf(
                    "Cache-Control" to cacheControl,
                    "Cross-Origin-Resource-Policy" to "cross-origin",
                ),
                ByteArrayInputStream(body),
            )
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Runs on every page start and is the only early injection when document-start scripts
            // are unsupported.
            view.evaluateJavascript(activity.nativeBootstrap(), null)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations always load in place.
            if (!request.isForMainFrame) return false
            // Main-frame https navigations within app hosts stay in the WebView. All others are
            // handed to ACTION_VIEW and cancelled here, even when no app takes them.
            if (request.url.scheme == "https" && isAppHost(request.url.host)) return false
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (e: Exception) {
            }
            return true
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.e("RTS", "WebView renderer exited; reloading shell")
            // Recreating the activity builds a new WebView; returning true tells WebView the lost
            // renderer has been handled, so the app process keeps running.
            activity.recreate()
            return true
        }

        private fun injectBootstrap(raw: ByteArray): ByteArray {
            val html = raw.toString(StandardCharsets.UTF_8)
            val tag = "<script>${activity.nativeBootstrap()}</script>"
            val injected = HEAD_TAG.replace(html) { match -> match.value + tag }
            // Regex.replace returns the input instance itself when nothing matched, so the
            // identity check detects a missing head tag; the script is then placed before the
            // original bytes.
            if (injected === html) {
                Log.w("RTS", "index.html has no <head>; prepending bootstrap")
                return tag.toByteArray(StandardCharsets.UTF_8) + raw
            }
            return injected.toByteArray(StandardCharsets.UTF_8)
        }

        private fun notFound() = WebResourceResponse(
            "text/plain",
            "utf-8",
            404,
            "Not Found",
            emptyMap(),
            ByteArrayInputStream("Not Found".toByteArray(StandardCharsets.UTF_8)),
        )

        /**
         * Last resort, used when neither the pack entry nor the JVM supplies a type; unknown
         * extensions are served as binary.
         */
        private fun mimeFor(path: String): String =
            when (path.substringAfterLast('.', "").lowercase()) {
                "css" -> "text/css"
                "glb" -> "model/gltf-binary"
                "js", "mjs" -> "text/javascript"
                "json", "map" -> "application/json"
                "wasm" -> "application/wasm"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "svg" -> "image/svg+xml"
                else -> "application/octet-stream"
            }
    }
}
