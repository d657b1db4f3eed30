package com.elvidor.studio

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs the app in its host, Robolectric, for -Dstudio.seconds seconds (60 when unset):
 * `mvn -B test -Dtest=StudioStart -Dstudio.seconds=600`. It prints the start page, whose bootstrap
 * carries the WS port and token, then runs the main looper so a WebSocket client can call the bridge;
 * a save dialog is answered, as the system picker does, with a content URI of a file under target/saved/.
 * The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StudioStart {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Robolectric.setupContentProvider(SavedFiles::class.java, SavedFiles.AUTHORITY)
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
                    val uri = Uri.parse("content://${SavedFiles.AUTHORITY}/${Uri.encode(saved.name)}")
                    println("save dialog answered with $uri ($saved)")
                    shadowOf(studio.activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(uri))
                }
                Thread.sleep(10)
            }
        }
    }
}

/** The save picker's documents: content://studio.saved/NAME is target/saved/NAME. */
class SavedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File("target/saved/${uri.lastPathSegment}").absoluteFile, ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = MainActivity.mimeForSaveName(uri.lastPathSegment!!)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "studio.saved"
    }
}
