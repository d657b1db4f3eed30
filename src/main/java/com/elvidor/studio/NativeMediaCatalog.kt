/*
 * Keeps a saved list of picked videos and streams incoming bytes into a cache directory under the
 * app's files. Each entry pairs a name and size with either a content URI or a cache file path. A
 * copy starts with prepareCopy, takes chunks through appendCopy, and ends with finishCopy or
 * abortCopy. All copy state sits in the copy* fields guarded by copyLock, whose notifyAll wakes
 * readers blocked in waitForRead. Bytes go to a .tmp sibling that is renamed only once non-empty,
 * and every lookup skips .tmp names, so partial data is never served as finished; items stays
 * empty until restore loads the saved list.
 */
package com.elvidor.studio

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Index of picked video files, plus an on-disk cache in dlap-videos that is
 * filled by streamed copies.
 */
object NativeMediaCatalog {
    private const val TAG = "RTS-Media"
    private const val PREFS = "rts_native_media"
    private const val KEY = "items"
    /**
     * Files ending in this suffix are in-progress copies: every lookup skips them and
     * purgeIncomplete deletes them.
     */
    private const val TMP_SUFFIX = ".tmp"

    /**
     * uri holds either a content: URI string or an absolute file path, and the code tells them
     * apart only by the "content:" prefix.
     */
    data class Entry(val name: String, val size: Long, val uri: String)

    /**
     * A copy-on-write list lets lookups iterate without copyLock while register, restore and purge
     * modify it.
     */
    private val items = CopyOnWriteArrayList<Entry>()
    /**
     * Guards every copy* field below and is the monitor used for wait and notifyAll between
     * writers and waitForRead.
     */
    private val copyLock = Object()
    /**
     * Only one copy exists at a time; copyOut is non-null while chunks may still be appended, and
     * the fields below describe that same copy until clearCopyLocked resets them.
     */
    private var copyOut: FileOutputStream? = null
    private var copyFile: File? = null
    private var copyDest: File? = null
    private var copyName: String = ""
    private var copySize: Long = 0L
    /**
     * Counts payload bytes actually written, headers excluded, which may differ from copySize, the
     * size the caller announced.
     */
    private var copyWritten: Long = 0L

    /** Start streaming a copy into a `.tmp` cache file, unless a usable copy already exists. */
    fun prepareCopy(context: Context, name: String, size: Long): Pair<String?, Boolean> {
        // Reuse the finished cache when the phone still holds the same file.
        val path = resolve(context, name, size)
        // A second value of false tells the caller no copy is needed; the path may be a content
        // URI or a finished cache file.
        if (!path.isNullOrBlank()) return Pair(path, false)
        synchronized(copyLock) {
            // Any unfinished earlier copy is closed and its .tmp deleted, because the fields can
            // describe only one copy.
            abortCopyLocked()
            val dest = cacheFile(context, name, size)
            dest.parentFile?.mkdirs()
            val tmp = tmpFile(dest)
            if (tmp.exists()) {
                tmp.delete()
            }
            copyOut = FileOutputStream(tmp)
            copyFile = tmp
            copyDest = dest
            copyName = name
            copySize = size
            copyWritten = 0L
            Log.i(TAG, "copy begin · $name ${size}B → ${tmp.name}")
            // Wakes waitForRead callers so they re-check whether the new copy matches the name
            // they want.
            copyLock.notifyAll()
            return Pair(null, true)
        }
    }

    /** Append one payload to the open copy, skipping its 8-byte header. */
    fun appendCopy(data: ByteArray, offset: Int, length: Int): Boolean {
        synchronized(copyLock) {
            // Returns false when no copy is open, so chunks arriving after finish or abort are
            // reported as rejected.
            val out = copyOut ?: return false
            // Each chunk starts with an 8-byte header; a chunk of 8 bytes or fewer carries no data
            // but still counts as accepted.
            if (length < 8) return true
            val payload = length - 8
            if (payload <= 0) return true
            out.write(data, offset + 8, payload)
            copyWritten += payload.toLong()
            // Flushes on the first write and whenever a 512 KiB boundary is crossed: with 520000
            // bytes already written plus 10000 more, 530000 % 524288 = 5712 < 10000, so it
            // flushes. Flush errors are ignored and the copy continues.
            if (copyWritten == payload.toLong() || copyWritten % (512 * 1024) < payload) {
                try {
                    out.flush()
                } catch (_: Exception) {
                }
            }
            // Wakes readers waiting for copyWritten to grow past their needEnd.
            copyLock.notifyAll()
            return true
        }
    }

    /** True while a copy stream is still open. */
    val isCopying: Boolean
        get() = synchronized(copyLock) { copyOut != null }

    /**
     * A blank copyName never matches. A non-positive size matches any copy with the same name.
     * Otherwise the size must equal the announced size or lie within 64 bytes of what has been
     * written: with 999950 written, a request for 999990 matches.
     */
    private fun matchesLiveLocked(name: String, size: Long): Boolean {
        if (copyFile == null || copyName.isBlank()) return false
        if (!copyName.equals(name, ignoreCase = true)) return false
        if (size <= 0L) return true
        return size == copySize || Math.abs(size - copyWritten) <= 64L
    }

    /**
     * Block until the live copy has written past [needEnd], or fall back to a
     * finished cache file. [timeoutMs] caps how long we wait.
     */
    fun waitForRead(
        context: Context,
        name: String,
        size: Long,
        needEnd: Long,
        timeoutMs: Long,
    ): ReadSnap? {
        // Absolute wall-clock deadline, checked after every wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        // When no matching copy shows up within 2s, fall back to the cache
        // without burning the full timeout.
        val start = System.currentTimeMillis()
        // The lock is held for the whole loop and released only inside wait, so each pass reads
        // the copy fields consistently.
        return synchronized(copyLock) {
            var sawMatch = false
            while (true) {
                // A finished cache file wins on every pass, even while a live copy is still
                // streaming.
                val cached = existingCache(context, name, size)
                if (cached != null && !isTmpName(cached.name)) {
                    return snapOf(cached)
                }
                if (matchesLiveLocked(name, size) && copyFile != null) {
                    sawMatch = true
                    val available = copyWritten
                    // Reports the larger of the announced size and the bytes written, so a copy
                    // that overruns its announced size still gives a consistent total.
                    val total = if (copySize > available) copySize else available
                    val open = copyOut != null
                    // Requires strictly more than needEnd bytes: with needEnd 4096, the snapshot
                    // returns once 4097 bytes are written.
                    if ((open && available > needEnd) || (!open && available <= 0L)) {
                        return ReadSnap(
                            file = copyFile!!,
                            dest = copyDest,
                            available = available,
                            total = if (total > 0) total else available,
                            live = open,
                        )
                    }
                    val wait = deadline - System.currentTimeMillis()
                    // At the deadline, partial data is returned as a snapshot of what exists so
                    // far; null comes back only when nothing was written.
                    if (wait <= 0L) {
                        return if (available > 0L) {
                            ReadSnap(
                                file = copyFile!!,
                                dest = copyDest,
                                available = available,
                                total = if (total > 0) total else available,
                                live = open,
                            )
                        } else {
                            null
                        }
                    }
                    try {
                        // Waits at most 200 ms at a time, so the deadline and the cache are
                        // re-checked even if no notify arrives.
                        copyLock.wait(minOf(wait, 200L))
                    } catch (_: InterruptedException) {
                        // Restores the interrupt flag so the caller still sees it, and gives up
                        // the read.
                        Thread.currentThread().interrupt()
                        return null
                    }
                    continue
                }
                val wait = deadline - System.currentTimeMillis()
                // If no matching copy appeared within 2 seconds, this returns whatever finished
                // cache exists, possibly null. Once a match has been seen, the loop keeps polling
                // until the deadline instead.
                if (!sawMatch && System.currentTimeMillis() - start > 2_000L) {
                    return snapOf(existingCache(context, name, size))
                }
                if (wait <= 0L) {
                    return snapOf(existingCache(context, name, size))
                }
                try {
                    // Polls every 100 ms at most while no matching copy is live.
                    copyLock.wait(minOf(wait, 100L))
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                }
            }
            null
        }
    }

    /**
     * A finished file is never live, so both available and total equal its current length.
     */
    private fun snapOf(file: File?): ReadSnap? {
        return file?.let {
            ReadSnap(
                file = it,
                dest = it,
                available = it.length(),
                total = it.length(),
                live = false,
            )
        }
    }

    /**
     * For a live copy, file is the .tmp being written and dest is the final cache file it will be
     * promoted to. available is how many bytes can be read now.
     */
    data class ReadSnap(
        val file: File,
        val dest: File?,
        val available: Long,
        val total: Long,
        val live: Boolean,
    )

    /** Finish the current copy and return the absolute cache path. */
    fun finishCopy(context: Context): String {
        /**
         * The whole finish runs under the lock, so appendCopy cannot write between the sync, the
         * close and the rename.
         */
        synchronized(copyLock) {
            // Throws IllegalStateException when called with no copy started, or after an abort.
            val tmp = copyFile ?: error("no media copy in progress")
            try {
                // Forces the written bytes to storage before the rename; a failed sync is ignored.
                copyOut?.fd?.sync()
            } catch (_: Exception) {
            }
            try {
                copyOut?.close()
            } catch (_: Exception) {
            }
            copyOut = null
            val actual = tmp.length()
            // An empty result deletes the .tmp and clears state before throwing, so the next
            // prepareCopy starts fresh.
            if (actual <= 0L || copyWritten <= 0L) {
                tmp.delete()
                clearCopyLocked()
                error("incomplete cache write")
            }
            // copyDest is normally set by prepareCopy; the fallback builds the name from the
            // announced size, or from the actual length when none was announced.
            val dest = copyDest ?: cacheFile(context, copyName, if (copySize > 0) copySize else actual)
            val final = promoteTmp(tmp, dest)
            val path = final.absolutePath
            Log.i(
                TAG,
                "copy done · wrote=$copyWritten expected=$copySize actual=$actual → ${final.name}",
            )
            if (copyName.isNotBlank()) {
                registerFile(context, copyName, actual, path)
                // Registers under the announced size too when it differs from the actual length by
                // more than 64 bytes. With 1000000 announced and 999000 written, two entries point
                // at the same path, so lookups by either size find it.
                if (copySize > 0 && Math.abs(copySize - actual) > 64L) {
                    registerFile(context, copyName, copySize, path)
                }
            }
            clearCopyLocked()
            // Wakes waiters so their next pass finds the promoted cache file.
            copyLock.notifyAll()
            return path
        }
    }

    fun abortCopy() {
        synchronized(copyLock) {
            abortCopyLocked()
        }
    }

    /**
     * Closes the stream and deletes the .tmp; with no copy open, every step does nothing.
     */
    private fun abortCopyLocked() {
        try {
            copyOut?.close()
        } catch (_: Exception) {
        }
        copyOut = null
        try {
            copyFile?.delete()
        } catch (_: Exception) {
        }
        clearCopyLocked()
        copyLock.notifyAll()
    }

    /**
     * Leaves copyOut alone; both callers set it to null before calling this.
     */
    private fun clearCopyLocked() {
        copyFile = null
        copyDest = null
        copyName = ""
        copySize = 0L
        copyWritten = 0L
    }

    fun restore(context: Context) {
        // A missing key falls back to an empty JSON array.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "[]") ?: "[]"
        // Corrupt saved JSON is treated as an empty list rather than failing restore.
        val arr = try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
        items.clear()
        for (i in 0 until arr.length()) {
            // Non-object elements and entries without a name or uri are dropped; a missing size
            // reads as 0.
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name")
            val uri = o.optString("uri")
            val size = o.optLong("size")
            if (name.isNotBlank() && uri.isNotBlank()) {
                items.add(Entry(name, size, uri))
            }
        }
        // The logged purge count covers deleted files only, not dropped entries.
        val purged = purgeIncomplete(context)
        Log.i(TAG, "restored ${items.size} media uri(s) · purged $purged incomplete")
    }

    /** Drop partial cache files and entries whose file paths are missing or partial. */
    fun purgeIncomplete(context: Context): Int {
        var removed = 0
        storeDir(context).listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            val tmp = isTmpName(f.name)
            // Deletes .tmp and zero-length files left in the store directory, for example by
            // copies that never finished.
            if (tmp || f.length() <= 0L) {
                if (f.delete()) removed++
            }
        }
        val before = items.size
        // Content URI entries are kept unchecked; file-path entries go when the file is missing,
        // empty or a .tmp.
        items.removeAll { entry ->
            if (entry.uri.startsWith("content:")) return@removeAll false
            val file = File(entry.uri)
            !(file.isFile && !isTmpName(file.name) && file.length() > 0L)
        }
        // Saves only when the list actually changed.
        if (items.size != before) persist(context)
        return removed
    }

    fun register(context: Context, uris: List<Uri>) {
        if (uris.isEmpty()) return
        for (uri in uris) {
            // Asks for a lasting read grant; failures are ignored and the URI is still registered.
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: Exception) {
            }
            val (name, size) = query(context, uri)
            if (name.isNotBlank()) {
                // Replaces any entry with the same URI, or with the same name and size, so picking
                // a file again does not duplicate it.
                items.removeAll { it.uri == uri.toString() || (it.name.equals(name, true) && it.size == size) }
                items.add(Entry(name, size, uri.toString()))
                Log.i(TAG, "register $name ${size}B → $uri")
            }
        }
        persist(context)
    }

    fun storeDir(context: Context): File {
        // Creates the directory on first use, so callers can list or write into it straight away.
        val dir = File(context.filesDir, "dlap-videos")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /** Cache file named after the sanitized name and the size. */
    fun cacheFile(context: Context, name: String, size: Long): File {
        // For example, "My Run #1.mp4" with size 2048 becomes "My_Run__1.mp4_2048". Different
        // names that sanitize alike share one file when their sizes match.
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "video" }
        return File(storeDir(context), "${safe}_$size")
    }

    fun tmpFile(finalFile: File): File {
        // The .tmp sits beside the final file, so promotion is a rename within one directory.
        return File(finalFile.parentFile, finalFile.name + TMP_SUFFIX)
    }

    fun isTmpName(name: String): Boolean = name.endsWith(TMP_SUFFIX)

    /** Promote a complete `.tmp` to its final cache name, or delete it. */
    fun promoteTmp(tmp: File, dest: File): File {
        // Refuses a source that is missing, empty or not a .tmp name: it deletes the source and
        // throws.
        if (!tmp.isFile || tmp.length() <= 0L || !isTmpName(tmp.name)) {
            tmp.delete()
            error("incomplete cache write")
        }
        dest.parentFile?.mkdirs()
        // An existing destination is removed first so the rename does not collide with it.
        if (dest.exists() && dest.absolutePath != tmp.absolutePath) {
            dest.delete()
        }
        // If the rename fails, the bytes are copied over and the .tmp removed instead.
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
        // Checks the result once more, so only a non-empty file with a final name is ever
        // returned.
        if (!dest.isFile || dest.length() <= 0L || isTmpName(dest.name)) {
            dest.delete()
            error("cache promote failed")
        }
        return dest
    }

    /** Files currently sitting in dlap-videos. */
    fun list(context: Context): List<Map<String, Any>> {
        val dir = storeDir(context)
        // If the directory cannot be listed, this falls back to the registered entries, whose path
        // may be a content URI.
        val files = dir.listFiles() ?: return snapshot()
        return files
            .filter { it.isFile && it.length() > 0 && !isTmpName(it.name) }
            .map { f ->
                mapOf(
                    "name" to f.name,
                    "size" to f.length(),
                    "path" to f.absolutePath,
                )
            }
    }

    /** Remove every cached upload copy (keeps original content:// picks). */
    fun clear(context: Context): Int {
        val dir = storeDir(context)
        val files = dir.listFiles() ?: return 0
        var removed = 0
        // Deletes every file in the directory, including .tmp files.
        files.forEach { f ->
            if (f.delete()) removed++
        }
        // Keeps content URI picks and drops every entry that pointed at a file path.
        items.removeAll { !it.uri.startsWith("content:") }
        persist(context)
        Log.i(TAG, "cleared $removed dlap-videos file(s)")
        return removed
    }

    /** Read a byte range from a cached file. */
    fun read(context: Context, name: String, size: Long, offset: Long, length: Int): ByteArray? {
        // Returns null when no finished cache exists, and an empty array when the offset is past
        // the end or the length is not positive.
        val file = existingCache(context, name, size) ?: return null
        val start = offset.coerceAtLeast(0L)
        if (start >= file.length()) {
            return ByteArray(0)
        }
        // Remaining bytes are capped at Int.MAX_VALUE to fit an array. A 1000-byte file read at
        // offset 900 for 500 bytes yields 100 bytes.
        val remaining = (file.length() - start).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val want = length.coerceAtMost(remaining.coerceAtLeast(0))
        if (want <= 0) {
            return ByteArray(0)
        }
        val buf = ByteArray(want)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            raf.readFully(buf)
        }
        return buf
    }

    /**
     * Searches in order: the exact cache name, then a registered file path for the name, then a
     * complete stored file of the same name within 64 bytes of the size, then, when no size is
     * given, a stored file of the same name and any size.
     */
    fun existingCache(context: Context, name: String, size: Long): File? {
        cacheFile(context, name, size).takeIf { it.isFile && it.length() > 0 && !isTmpName(it.name) }?.let { return it }
        val byName = items.firstOrNull { it.name.equals(name, true) && (size <= 0 || it.size == size) }
        if (byName != null && !byName.uri.startsWith("content:")) {
            File(byName.uri).takeIf { it.isFile && it.length() > 0 && !isTmpName(it.name) }?.let { return it }
        }
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "video" }
        val dir = storeDir(context)
        // Cache files are named "<sanitized name>_<size>", so only the size suffix is dropped
        // before comparing names.
        val files = dir.listFiles()?.filter { f ->
            f.isFile && f.length() > 0 && !isTmpName(f.name) && f.name.substringBeforeLast('_') == safe
        } ?: return null
        if (size > 0) {
            files.firstOrNull { f -> Math.abs(f.length() - size) <= 64L }?.let { match -> return match }
        }
        return if (size <= 0) files.firstOrNull() else null
    }

    /** Register a cached file by its path. */
    fun registerFile(context: Context, name: String, size: Long, path: String) {
        if (name.isBlank() || path.isBlank()) return
        // Only the entry with the same name and size is replaced; entries for that name with other
        // sizes remain.
        items.removeAll { it.name.equals(name, true) && it.size == size }
        items.add(Entry(name, size, path))
        persist(context)
        Log.i(TAG, "register file $name ${size}B → $path")
    }

    private fun resolveUsable(uri: String): String? {
        if (uri.startsWith("content:")) {
            // Content URIs are returned without checking, since they cannot be tested as local
            // files.
            return uri
        }
        val f = File(uri)
        if (f.isFile && f.length() > 0 && !isTmpName(f.name)) {
            return uri
        }
        return null
    }

    /**
     * Tries the first entry matching name and size (any size when size is non-positive), then an
     * entry with the name whose size was unknown, then any entry with the same size alone, and
     * finally the on-disk search of existingCache.
     */
    fun resolve(context: Context, name: String, size: Long): String? {
        if (name.isNotBlank()) {
            val withSize = items.firstOrNull { it.name.equals(name, true) && (size <= 0 || it.size == size) }
            if (withSize != null) {
                resolveUsable(withSize.uri)?.let { return it }
            }
            val byName = items.firstOrNull { it.name.equals(name, true) && it.size <= 0 }
            if (byName != null) {
                resolveUsable(byName.uri)?.let { return it }
            }
        }
        if (size > 0) {
            // A size-only match can pick an entry registered under a different name.
            val bySize = items.firstOrNull { it.size == size }
            if (bySize != null) {
                resolveUsable(bySize.uri)?.let { return it }
            }
        }
        return existingCache(context, name, size)?.absolutePath
    }

    fun snapshot(): List<Map<String, Any>> {
        // The path key carries the raw uri field, so it may hold a content URI instead of a file
        // path.
        return items.map { mapOf("name" to it.name, "size" to it.size, "path" to it.uri) }
    }

    /**
     * The whole list is rewritten on every call, and apply saves it in the background.
     */
    private fun persist(context: Context) {
        val arr = JSONArray()
        for (item in items) {
            arr.put(
                JSONObject()
                    .put("name", item.name)
                    .put("size", item.size)
                    .put("uri", item.uri),
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, arr.toString())
            .apply()
    }

    private fun query(context: Context, uri: Uri): Pair<String, Long> {
        // The name defaults to the URI's last path segment, and the size stays 0 when the provider
        // reports none or the query fails.
        var name = uri.lastPathSegment.orEmpty()
        var size = 0L
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c: Cursor ->
                val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                if (c.moveToFirst()) {
                    if (nameIdx >= 0) {
                        // A null display name becomes empty, replacing the path-segment fallback,
                        // and register then skips the URI.
                        name = c.getString(nameIdx).orEmpty()
                    }
                    if (sizeIdx >= 0) {
                        size = c.getLong(sizeIdx)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "query $uri", e)
        }
        return Pair(name, size)
    }
}
