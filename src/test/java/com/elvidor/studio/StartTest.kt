/*
 * Checks what the activity does at start and at its edges. The bundled index page is served from
 * the pack with a bootstrap script in its head, and unknown or non-app requests are handed back to
 * the WebView. External main-frame links go to another app, and back presses go through WebView
 * history. The WebSocket and HTTP servers turn away a bad token or a foreign origin.
 */
package com.elvidor.studio

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import java.net.http.WebSocketHandshakeException
import java.util.concurrent.CompletionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startServesTheBundledPackAndHandsOnWhatItDoesNotServe() = Studio().use { studio ->
        assertEquals(APP_URL, shadowOf(studio.webView).lastLoadedUrl)
        // fetch calls shouldInterceptRequest directly, as the WebView would.
        val index = studio.fetch(APP_URL)!!
        assertEquals(200, index.statusCode)
        assertEquals("text/html", index.mimeType)
        assertEquals("no-cache", index.responseHeaders["Cache-Control"])
        val html = index.data.readBytes().toString(Charsets.UTF_8)
        // The bootstrap script opens the head and sets the platform, and the page's own text is
        // kept.
        assertTrue(html, Regex("<head><script>\\s*window.__RTS_NATIVE_PLATFORM__=\"android\";").containsMatchIn(html))
        assertTrue(html.contains("__RTS_DIST_SOURCE__=\"bundle\"") && html.contains("This is the Studio shell."))

        // A missing app file gets 404. The api and v1 paths and other hosts get null, which leaves
        // the WebView to load them itself.
        assertEquals(404, studio.fetch("https://shell.rts-studio.example/missing.js")!!.statusCode)
        assertNull(studio.fetch("https://shell.rts-studio.example/api/session"))
        assertNull(studio.fetch("https://shell.rts-studio.example/v1/laps"))
        assertNull(studio.fetch("https://cdn.example.org/index.html"))

        val client = studio.webView.webViewClient
        // App URLs stay in the WebView; another main-frame URL is overridden and opened with
        // ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(studio.webView, PageRequest(Uri.parse(APP_URL))))
        assertTrue(client.shouldOverrideUrlLoading(studio.webView, PageRequest(Uri.parse("https://elvidor.example/help"))))
        val external = shadowOf(studio.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://elvidor.example/help", external.dataString)

        // onPageStarted evaluates a script that sets the WebSocket port.
        client.onPageStarted(studio.webView, APP_URL, null)
        assertTrue(shadowOf(studio.webView).lastEvaluatedJavascript.contains("__NATIVE_WS_PORT=${studio.port};"))

        // With history, the back press goes back in the WebView; without it, the activity
        // finishes.
        shadowOf(studio.webView).setCanGoBack(true)
        studio.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(studio.webView).goBackInvocations)
        assertFalse(studio.activity.isFinishing)
        shadowOf(studio.webView).setCanGoBack(false)
        studio.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(studio.activity.isFinishing)
    }

    @Test
    fun subframeNavigationsStayInTheWebView() = Studio().use { studio ->
        val subframe = object : WebResourceRequest by PageRequest(Uri.parse("https://elvidor.example/embed")) {
            // Every other field is delegated to a main-frame PageRequest; only isForMainFrame
            // changes.
            override fun isForMainFrame() = false
        }
        // A subframe navigation to another host is not overridden and starts no activity.
        assertFalse(studio.webView.webViewClient.shouldOverrideUrlLoading(studio.webView, subframe))
        assertNull(shadowOf(studio.activity).nextStartedActivity)
    }

    @Test
    fun connectionGuardRefusesAWrongTokenOrAForeignOrigin() = Studio().use { studio ->
        for ((origin, token) in listOf("https://shell.rts-studio.example" to "wrong", "https://evil.example" to studio.token)) {
            // connect joins the handshake future, so a refusal arrives as a CompletionException
            // wrapping the handshake error with status 403.
            val refused = assertThrows(CompletionException::class.java) { studio.connect(origin, token) }
            assertEquals(403, (refused.cause as WebSocketHandshakeException).response.statusCode())
        }
        // A missing Origin header and a localhost dev origin are both accepted, and the catalog
        // starts empty.
        studio.connect(origin = null).use { assertTrue(it.result("mediaList").getJSONArray("files").length() == 0) }
        studio.connect("http://localhost:5173").use { it.result("mediaList") }
        // On the dlap path, a wrong token gets 403, while the right token on an unknown path gets
        // 404.
        val target = "/__rts_dlap__/clip.mp4?s=10&token=wrong"
        assertEquals(403, studio.http("GET", target).statusCode())
        assertEquals(404, studio.http("GET", "/elsewhere?token=${studio.token}").statusCode())
    }
}
