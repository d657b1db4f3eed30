/*
 * Exercises the shell's Android-side services through the bridge and the WebView clients: the save
 * dialog, the share chooser, camera and microphone permission requests, fullscreen toggling and
 * the bridge's error replies. Requests that open another activity are sent without waiting.
 * pumpUntil then runs the main looper until Robolectric records the started intent, and a
 * simulated activity result completes the pending reply.
 */
package com.elvidor.studio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun saveDialogAnswersThePathOrCancelledAndRefusesASecondOne() = Studio().use { studio ->
        studio.connect().use { bridge ->
            val first = bridge.send("promptSaveFile", mapOf("suggestedName" to "lap.csv"))
            // send returns at once, so the dialog can be answered before the reply is awaited.
            val dialog = pumpUntil { shadowOf(studio.activity).nextStartedActivityForResult }
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.action)
            // A .csv name maps to text/plain.
            assertEquals("text/plain", dialog.intent.type)
            assertEquals("lap.csv", dialog.intent.getStringExtra(Intent.EXTRA_TITLE))
            // While the first dialog is open, a second request fails at once.
            assertEquals("Another save dialog is already open", bridge.error("promptSaveFile", mapOf("suggestedName" to "b.mp4")))

            val chosen = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Alap.csv")
            // Feeding the result to the activity resolves the first request, with the chosen URI
            // as its path.
            shadowOf(studio.activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent().setData(chosen))
            val saved = bridge.await(first).getJSONObject("result")
            assertTrue(saved.getBoolean("success"))
            assertEquals(chosen.toString(), saved.getString("path"))

            val second = bridge.send("promptSaveFile", mapOf("suggestedName" to ""))
            // An empty name falls back to rts-export.bin with the generic binary type.
            val next = pumpUntil { shadowOf(studio.activity).nextStartedActivityForResult }
            assertEquals("rts-export.bin", next.intent.getStringExtra(Intent.EXTRA_TITLE))
            assertEquals("application/octet-stream", next.intent.type)
            // Cancelling gives success false with cancelled true, not an error reply.
            shadowOf(studio.activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null)
            val cancelled = bridge.await(second).getJSONObject("result")
            assertFalse(cancelled.getBoolean("success"))
            assertTrue(cancelled.getBoolean("cancelled"))
        }
    }

    @Test
    fun shareOpensTheChooserForAFileOrAContentUri() = Studio().use { studio ->
        val export = File(studio.activity.cacheDir, "native_export_1.mp4").apply { writeBytes(ByteArray(8)) }
        // A file in cacheDir is shared through the FileProvider under its cache path, with a read
        // grant on the send intent.
        studio.connect().use { bridge ->
            bridge.result("share", mapOf("path" to export.absolutePath))
            val chooser = pumpUntil { shadowOf(studio.activity).nextStartedActivity }
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("Share export", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("content://com.elvidor.studio.fileprovider/cache/native_export_1.mp4", stream.toString())
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

            // A content URI is passed on unchanged.
            val picked = "content://com.android.providers.media.documents/document/video%3A12"
            bridge.result("share", mapOf("path" to picked))
            val again = pumpUntil { shadowOf(studio.activity).nextStartedActivity }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(picked, again.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
            // A system path outside the app's files is refused with some error text.
            assertTrue(bridge.error("share", mapOf("path" to "/system/etc/hosts")).isNotEmpty())
        }
    }

    @Test
    fun cameraAndMicrophoneAreGrantedToTheAppOriginAlone() = Studio().use { studio ->
        val answers = mutableListOf<String>()
        // Only the app origin gets both capture resources; the other origin is denied outright.
        for (origin in listOf("https://shell.rts-studio.example/", "https://ads.example/")) {
            // An anonymous PermissionRequest records whether the chrome client grants or denies,
            // and how many resources it grants.
            studio.webView.webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += "grant $origin ${resources.size}" }
                override fun deny() { answers += "deny $origin" }
            })
        }
        assertEquals(listOf("grant https://shell.rts-studio.example/ 2", "deny https://ads.example/"), answers)
    }

    @Test
    fun toggleFullscreenHidesTheBarsAndShowsThemOnTheNextCall() = Studio().use { studio ->
        val controller = WindowCompat.getInsetsController(studio.activity.window, studio.activity.window.decorView)
        studio.connect().use { bridge ->
            assertTrue(bridge.result("toggleFullscreen").getBoolean("fullscreen"))
            assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
            assertFalse(bridge.result("toggleFullscreen").getBoolean("fullscreen"))
            assertEquals(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT, controller.systemBarsBehavior)
        }
    }

    @Test
    fun bridgeFailsUnknownMethodsAndMissingParams() = Studio().use { studio ->
        studio.connect().use { bridge ->
            assertEquals("unknown method: reboot", bridge.error("reboot"))
            assertEquals("No value for filePath", bridge.error("probe"))
            // With no export session, exportFinish still replies ok and carries the error inside
            // its result.
            assertEquals("export session not started", bridge.result("exportFinish").getString("error"))
        }
    }
}
