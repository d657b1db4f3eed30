package com.elvidor.studio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs the app in its host, Robolectric, for -Dstudio.seconds seconds (60 when unset):
 * `mvn -B test -Dtest=StudioStart -Dstudio.seconds=600`. It prints the start page, whose bootstrap
 * carries the WS port and token, then runs the main looper so a WebSocket client can call the bridge;
 * a save dialog is answered with a file under target/. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StudioStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Studio().use { studio ->
            val url = shadowOf(studio.webView).lastLoadedUrl
            val page = studio.fetch(url)!!
            println("GET $url -> ${page.statusCode}\n${page.data.readBytes().toString(Charsets.UTF_8)}")
            val end = System.currentTimeMillis() + 1000L * Integer.getInteger("studio.seconds", 60)
            while (System.currentTimeMillis() < end) {
                pumpUntil { true }
                shadowOf(studio.activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_CREATE_DOCUMENT }?.let {
                    val saved = File("target/saved/${it.intent.getStringExtra(Intent.EXTRA_TITLE)}").absoluteFile
                    saved.parentFile.mkdirs()
                    saved.createNewFile()
                    println("save dialog answered with $saved")
                    shadowOf(studio.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
                }
                Thread.sleep(10)
            }
        }
    }
}
