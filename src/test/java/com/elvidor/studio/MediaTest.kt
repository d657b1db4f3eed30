/*
 * Robolectric tests that drive the bridge as the page does, through the Studio harness and its
 * Bridge client. They cover media picked through the WebView file chooser, which must still
 * resolve after a restart, and a chunked copy into the media cache that can then be listed,
 * resolved, read, aborted and cleared. They also cover byte-range serving of cached files over
 * loopback HTTP and through the WebView's own fetch, including a request that waits for a copy
 * still in progress. Most cases use the same 3000-byte video, and cache wraps the copyPrepare, two
 * chunks, copyFinish order that the bridge expects.
 */
package com.elvidor.studio

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Byte i holds i*7 cut to a byte, so slices taken at different offsets differ and a misplaced
     * range fails the array comparisons.
     */
    private val video = ByteArray(3000) { (it * 7).toByte() }

    /**
     * Prefixed with the RTSC magic, so onWsBinary routes the chunk to the media copy.
     */
    private fun chunk(bytes: ByteArray) = packet(NativeDlapHttp.MAGIC_RTSC, bytes, 0)

    /** Streams [bytes] into the cache as the page does, in two chunks; returns the cached path. */
    private fun Bridge.cache(name: String, bytes: ByteArray): String {
        // copy true means no cached file matches this name and size, so the bytes must be
        // streamed.
        val prepared = result("copyPrepare", mapOf("name" to name, "size" to bytes.size))
        assertTrue(prepared.getBoolean("copy"))
        // The chunks are the first 1000 bytes and the remaining 2000.
        sendBinary(chunk(bytes.copyOf(1000)))
        sendBinary(chunk(bytes.copyOfRange(1000, bytes.size)))
        return result("copyFinish").getString("path")
    }

    /**
     * Only the mode varies between the tests; the other parameters are fixed stubs.
     */
    private fun chooser(mode: Int) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf("video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test
    fun pickedMediaIsRegisteredAndKeptAcrossRestarts() {
        // Registers the PickedMedia provider so its content URIs resolve under Robolectric.
        Robolectric.setupContentProvider(PickedMedia::class.java, PickedMedia.AUTHORITY)
        Studio().use { studio ->
            val run = PickedMedia.add(studio.activity, "run.mp4", video)
            val lap = PickedMedia.add(studio.activity, "lap.mp4", ByteArray(10))
            var picked: Array<Uri>? = null
            val callback = ValueCallback<Array<Uri>> { picked = it }
            assertTrue(studio.webView.webChromeClient!!.onShowFileChooser(studio.webView, callback, chooser(FileChooserParams.MODE_OPEN_MULTIPLE)))
            val request = shadowOf(studio.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            // The result carries the first URI as data and both in clipData; the callback must
            // receive both, in that order.
            val answer = Intent().setData(run).apply { clipData = ClipData.newRawUri("", run).apply { addItem(ClipData.Item(lap)) } }
            shadowOf(studio.activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
            assertArrayEquals(arrayOf(run, lap), picked)
        }
        // A fresh Studio still resolves each name and size to the picked content URI, so the
        // registration outlives the first instance.
        Studio().use { restarted ->
            restarted.connect().use { bridge ->
                assertEquals("content://test.media/run.mp4", bridge.result("mediaResolve", mapOf("name" to "run.mp4", "size" to 3000)).getString("path"))
                assertEquals("content://test.media/lap.mp4", bridge.result("mediaResolve", mapOf("name" to "lap.mp4", "size" to 10)).getString("path"))
            }
        }
    }

    @Test
    fun aCancelledOrReplacedChooserAnswersNull() = Studio().use { studio ->
        val answers = mutableListOf<Array<Uri>?>()
        val chrome = studio.webView.webChromeClient!!
        // The first chooser is left open, then replaced by a second that is cancelled; each
        // callback receives null.
        chrome.onShowFileChooser(studio.webView, { answers += it }, chooser(FileChooserParams.MODE_OPEN))
        // getBooleanExtra defaults to true here, so false proves single mode explicitly asks for
        // one file.
        assertFalse(shadowOf(studio.activity).nextStartedActivityForResult.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        chrome.onShowFileChooser(studio.webView, { answers += it }, chooser(FileChooserParams.MODE_OPEN))
        val second = shadowOf(studio.activity).nextStartedActivityForResult
        shadowOf(studio.activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
    }

    @Test
    fun cacheMediaStreamsACopyAndServesItsFiles() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val path = bridge.cache("My Run #1.mp4", video)
            // Spaces and '#' become underscores and the size is appended: "My Run #1.mp4" at 3000
            // bytes is cached as "My_Run__1.mp4_3000".
            assertTrue(path.endsWith("/dlap-videos/My_Run__1.mp4_3000"))
            // The same name and size map to the same path with copy false; a different size asks
            // for a new copy, which is then aborted and never listed.
            val again = bridge.result("copyPrepare", mapOf("name" to "My Run #1.mp4", "size" to 3000))
            assertEquals(path, again.getString("path"))
            assertFalse(again.getBoolean("copy"))
            assertTrue(bridge.result("copyPrepare", mapOf("name" to "My Run #1.mp4", "size" to 4000)).getBoolean("copy"))
            bridge.result("copyAbort")

            val files = bridge.result("mediaList").getJSONArray("files")
            assertEquals(1, files.length())
            assertEquals(3000, files.getJSONObject(0).getInt("size"))
            assertEquals(path, bridge.result("mediaResolve", mapOf("name" to "My Run #1.mp4", "size" to 3000)).getString("path"))
            // A read past the end is clipped: offset 2990 with length 64 returns only 10 bytes.
            val read = bridge.result("mediaRead", mapOf("name" to "My Run #1.mp4", "size" to 3000, "offset" to 2990, "length" to 64))
            assertEquals(10, read.getInt("byteLength"))
            assertArrayEquals(video.copyOfRange(2990, 3000), Base64.decode(read.getString("base64"), Base64.DEFAULT))

            // A partial copy, 500 of 999 bytes, is aborted, so copyFinish finds no copy and the
            // listing still holds one file.
            bridge.result("copyPrepare", mapOf("name" to "other.mp4", "size" to 999))
            bridge.sendBinary(chunk(ByteArray(500)))
            bridge.result("copyAbort")
            assertEquals("no media copy in progress", bridge.error("copyFinish"))
            assertEquals(1, bridge.result("mediaList").getJSONArray("files").length())

            // After the one file is cleared, reads fail with "not cached" and resolve gives a null
            // path.
            assertEquals(1, bridge.result("mediaClear").getInt("removed"))
            assertEquals("not cached", bridge.error("mediaRead", mapOf("name" to "My Run #1.mp4", "size" to 3000, "offset" to 0, "length" to 1)))
            assertTrue(bridge.result("mediaResolve", mapOf("name" to "My Run #1.mp4", "size" to 3000)).isNull("path"))
            // The missing size parameter comes back as the JSON library's message.
            assertEquals("No value for size", bridge.error("mediaResolve", mapOf("name" to "x")))
        }
    }

    @Test
    fun rangeServingOnLoopbackAndInsideTheWebView() = Studio().use { studio ->
        studio.connect().use { bridge -> bridge.cache("clip.mp4", video) }
        // s gives the file size; the token is required for loopback range requests.
        val target = "/__rts_dlap__/clip.mp4?s=3000&token=${studio.token}"
        // The inclusive range 100-199 is 100 bytes, answered 206 with a matching Content-Range.
        val part = studio.http("GET", target, "bytes=100-199")
        assertEquals(206, part.statusCode())
        assertEquals("bytes 100-199/3000", part.headers().firstValue("Content-Range").get())
        assertArrayEquals(video.copyOfRange(100, 200), part.body())
        // An open range from 0 covers the whole file, so the answer is 200 with every byte.
        val whole = studio.http("GET", target, "bytes=0-")
        assertEquals(200, whole.statusCode())
        assertArrayEquals(video, whole.body())
        // An end past the file is clamped to 2990-2999: Content-Length 10 and, for HEAD, no body.
        val head = studio.http("HEAD", target, "bytes=2990-5000")
        assertEquals(206, head.statusCode())
        assertEquals("10", head.headers().firstValue("Content-Length").get())
        assertEquals(0, head.body().size)
        // A start at the file size cannot be satisfied, so the answer is 416.
        assertEquals(416, studio.http("GET", target, "bytes=3000-").statusCode())
        // OPTIONS without a token gets 204, while GET without one gets 403.
        assertEquals(204, studio.http("OPTIONS", "/__rts_dlap__/clip.mp4").statusCode())
        assertEquals(403, studio.http("GET", "/__rts_dlap__/clip.mp4?s=3000").statusCode())

        // Inside the WebView no token is sent; the open range from 2000 becomes 2000-2999 with a
        // video/mp4 type.
        val inPage = studio.fetch("https://shell.rts-studio.example/__rts_dlap__/clip.mp4?s=3000", mapOf("Range" to "bytes=2000-"))!!
        assertEquals(206, inPage.statusCode)
        assertEquals("video/mp4", inPage.mimeType)
        assertEquals("bytes 2000-2999/3000", inPage.responseHeaders["Content-Range"])
        assertArrayEquals(video.copyOfRange(2000, 3000), inPage.data.readBytes())
        assertEquals(416, studio.fetch("https://shell.rts-studio.example/__rts_dlap__/clip.mp4?s=3000", mapOf("Range" to "bytes=3000-"))!!.statusCode)
    }

    @Test
    fun rangeServingWaitsForALiveCopyAndAnswers404WithoutOne() = Studio().use { studio ->
        studio.connect().use { bridge ->
            bridge.result("copyPrepare", mapOf("name" to "live.mp4", "size" to 3000))
            // Only the first 1000 of 3000 bytes have arrived.
            bridge.sendBinary(chunk(video.copyOf(1000)))
            // The request runs on its own thread because it blocks until the copy covers bytes
            // 1500-1599.
            val pending = Executors.newSingleThreadExecutor().submit<ByteArray> {
                studio.http("GET", "/__rts_dlap__/live.mp4?s=3000&token=${studio.token}", "bytes=1500-1599").body()
            }
            // After 300 ms the request is still waiting for those bytes.
            Thread.sleep(300)
            assertFalse(pending.isDone)
            bridge.sendBinary(chunk(video.copyOfRange(1000, 3000)))
            assertArrayEquals(video.copyOfRange(1500, 1600), pending.get())
            bridge.result("copyFinish")
        }
        // A file that is neither cached nor being copied gets 404 both over loopback and inside
        // the WebView.
        assertEquals(404, studio.http("GET", "/__rts_dlap__/none.webm?s=77&token=${studio.token}").statusCode())
        assertEquals(404, studio.fetch("https://shell.rts-studio.example/__rts_dlap__/none.webm?s=77")!!.statusCode)
    }
}
