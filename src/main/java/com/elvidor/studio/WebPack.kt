package com.elvidor.studio

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater

/**
 * Serves the Studio web UI from a single packed asset archive ("web.pack"),
 * or from an OTA pack (full, or an overlay over the bundled pack).
 *
 * Format (little-endian):
 *   magic "RTSPACK1" or "RTSPACK2" (8)
 *   version u32                  (1 or 2, must match the magic)
 *   content_version u32
 *   entry_count u32
 *   v2 only: one u64 (skipped)
 *   entries: path_len u16, path utf8, mime_len u16, mime utf8,
 *            offset u64, length u64
 *   v1: offsets index the pack bytes directly.
 *   v2: the rest is one raw deflate stream; offsets index its inflated bytes.
 */
class WebPack private constructor(
    private val blob: ByteArray,
    private val entries: Map<String, Entry>,
    private val fallback: WebPack?,
) {
    private data class Entry(val offset: Int, val length: Int, val mime: String)

    data class Hit(val bytes: ByteArray, val mime: String)

    fun open(relPath: String): Hit? {
        val key = normalize(relPath) ?: return null
        // Paths missing from this pack resolve through the fallback pack.
        val e = entries[key] ?: return fallback?.open(relPath)
        if (e.offset < 0 || e.offset + e.length > blob.size) return null
        /**
         * The copy keeps callers from changing the shared blob.
         */
        return Hit(blob.copyOfRange(e.offset, e.offset + e.length), e.mime)
    }

    /**
     * Overlay compose: paths missing from this pack resolve to [base]'s
     * entries. Read-only sharing -- no parsing, extraction or copying;
     * both packs keep their own blob.
     */
    private fun withFallback(base: WebPack): WebPack = WebPack(blob, entries, base)

    data class Loaded(val pack: WebPack, val source: String, val version: String)

    companion object {
        private const val MAGIC = "RTSPACK1"

        fun load(assets: AssetManager, assetPath: String = "web.pack"): WebPack? {
            val data = try {
                assets.open(assetPath).use { it.readBytes() }
            } catch (e: Exception) {
                return null
            }
            return try {
                parse(data)
            } catch (e: Exception) {
                null
            }
        }

        fun loadFile(file: File): WebPack? = try {
            if (!file.isFile) null else parse(file.readBytes())
        } catch (e: Exception) {
            null
        }

        /**
         * Startup decision: serve the active OTA pack (full, or an overlay
         * over the bundled pack) when OtaStore prefers it and it loads;
         * fall back to the bundled asset otherwise.
         */
        fun loadBest(context: Context, assets: AssetManager): Loaded? {
            val bundled = OtaStore.bundleVersion()
            val version = OtaStore.readActiveVersion(context)
            if (OtaStore.shouldPreferOta(version, bundled)) {
                val ota = loadFile(OtaStore.activePack(context))
                if (ota != null) {
                    Log.i("RTS-OTA", "using full OTA pack version=" + version)
                    return Loaded(ota, "ota-pack", version)
                }
                // Overlay: the bundled runtime pack supplies the paths
                // the overlay lacks.
                val overlay = if (OtaStore.readActiveKind(context) == OtaStore.KIND_OVERLAY)
                    loadFile(OtaStore.activeOverlayPack(context)) else null
                if (overlay != null) {
                    val runtime = load(assets)
                    if (runtime != null) {
                        Log.i("RTS-OTA", "using OTA overlay version=" + version + " over native runtime")
                        return Loaded(overlay.withFallback(runtime), "ota-overlay", version)
                    }
                    Log.w("RTS-OTA", "OTA overlay ignored: bundled runtime missing")
                }
                Log.w("RTS-OTA", "OTA pack unreadable; falling back to bundle")
            }
            // When the OTA pack is preferred but unusable, the bundled version is reported.
            val bundledPack = load(assets) ?: return null
            return Loaded(bundledPack, "bundle", bundled)
        }

        fun parse(data: ByteArray): WebPack? = parse(data, null)

        private fun parse(data: ByteArray, base: WebPack?): WebPack? {
            // Twenty bytes is the v1 header: the 8-byte magic plus three u32 fields.
            if (data.size < 20) return null
            val magic = String(data, 0, 8, Charsets.US_ASCII)
            val v2 = magic == "RTSPACK2"
            if (!v2 && magic != MAGIC) return null
            val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            bb.position(8)
            // The version field must agree with the magic, so "RTSPACK1" with version 2 is
            // rejected.
            if (bb.getInt() != (if (v2) 2 else 1)) return null // pack version
            bb.getInt()  // content version
            val count = bb.getInt()
            if (v2) bb.getLong()
            // A count with the high bit set reads as negative; the cap also bounds the HashMap
            // presize.
            if (count < 0 || count > 100_000) return null

            val entries = HashMap<String, Entry>(count)
            // Entries start after the header: 20 bytes, or 28 for v2 with its extra u64.
            var pos = if (v2) 28 else 20
            repeat(count) {
                if (pos + 2 > data.size) return null
                val pathLen = u16(data, pos); pos += 2
                // This covers the path bytes plus the mime_len u16 that follows them.
                if (pos + pathLen + 2 > data.size) return null
                val path = String(data, pos, pathLen, Charsets.UTF_8); pos += pathLen
                val mimeLen = u16(data, pos); pos += 2
                // This covers the mime bytes plus the 16 bytes of offset and length.
                if (pos + mimeLen + 16 > data.size) return null
                val mime = String(data, pos, mimeLen, Charsets.UTF_8); pos += mimeLen
                val offset = u64(data, pos); pos += 8
                val length = u64(data, pos); pos += 8
                if (offset < 0 || length < 0) return null
                // This keeps offset + length within Int, so the sums in open and parse never
                // overflow. For example, offset Int.MAX_VALUE - 10 with length 20 is rejected.
                if (offset > Int.MAX_VALUE || length > Int.MAX_VALUE - offset) return null
                // A duplicate path replaces the earlier entry.
                entries[path] = Entry(offset.toInt(), length.toInt(), if (mime.isBlank()) "application/octet-stream" else mime)
            }

            if (!v2) {
                for (entry in entries.values) {
                    if (entry.offset + entry.length > data.size) return null
                }
                return WebPack(data, entries, base)
            }

            // v2: the data section is one raw deflate stream; inflate it whole.
            var total = 0L
            // The inflated size is the furthest entry end. For entries (0,100) and (100,50), total
            // is 150. Compressed bytes past that point are never read.
            for (entry in entries.values) total = maxOf(total, entry.offset.toLong() + entry.length.toLong())
            if (total > Int.MAX_VALUE) return null
            var out = ByteArray(0)
            // With no entries, or only empty ones at offset 0, the blob stays empty and nothing is
            // inflated.
            if (total > 0) {
                // Grow with the inflated data actually produced rather than
                // allocating the declared size up front.
                val sink = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                // nowrap = true expects a raw deflate stream with no zlib header or checksum.
                val inflater = Inflater(true)
                try {
                    inflater.setInput(data, pos, data.size - pos)
                    while (sink.size() < total) {
                        // Never request more than the remaining bytes, so the sink stops at
                        // exactly total.
                        val want = minOf(chunk.size.toLong(), total - sink.size()).toInt()
                        val n = inflater.inflate(chunk, 0, want)
                        // Zero means the stream ended or needs input or a dictionary; the size
                        // check below rejects the short output.
                        if (n <= 0) break
                        sink.write(chunk, 0, n)
                    }
                } finally {
                    // This frees the native zlib state even when inflate throws.
                    inflater.end()
                }
                if (sink.size().toLong() != total) return null
                out = sink.toByteArray()
            }
            return WebPack(out, entries, base)
        }

        private fun u16(data: ByteArray, i: Int): Int =
            (data[i].toInt() and 0xff) or ((data[i + 1].toInt() and 0xff) shl 8)

        private fun u64(data: ByteArray, i: Int): Long {
            var v = 0L
            for (k in 0 until 8) v = v or ((data[i + k].toLong() and 0xff) shl (8 * k))
            return v
        }

        /**
         * Normalize to the WebPack key space (strip leading "/" and "./",
         * map "" to index.html), rejecting traversal.
         */
        fun normalize(rel: String): String? {
            var p = rel.trim().removePrefix("/")
            while (p.startsWith("./")) p = p.removePrefix("./")
            if (p.isEmpty()) p = "index.html"
            // This rejects any "..", including inside names such as "a..b".
            if (p.contains("..")) return null
            return p
        }
    }
}
