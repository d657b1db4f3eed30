/*
 * Manages web pack updates under filesDir/web-ota. A downloaded pack first sits in the staging
 * file. finalize checks its SHA-256 against an expected hex digest, moves it into active/ as
 * either the full or the overlay pack, deletes the pack of the other kind and then records
 * version, hash and kind in meta.json. readActiveVersion and readActiveKind read that record back
 * through readMeta. shouldPreferOta and isNewerVersion decide whether the recorded version beats
 * the bundled one, and clear removes all of it.
 */
package com.elvidor.studio

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 核心 Web OTA 存储：
 *
 * 目录布局（相对 [Context.filesDir]）：
 *   web-ota/
 *     active/
 *       web.pack       —— 当前激活的完整 pack
 *       ota.pack       —— 当前激活的增量 pack
 *       meta.json      —— { "version": "…", "sha256": "…", "kind": "…" }
 *     staging.rtspack  —— 暂存文件；校验通过后由 finalize() rename 到 active/ 下的目标 pack
 */
object OtaStore {

    /**
     * isStagingPath treats this literal as equal to the real staging file path.
     */
    const val STAGING_TOKEN = "rts-ota://staging"
    const val KIND_FULL = "full"
    const val KIND_OVERLAY = "overlay"

    fun rootDir(context: Context): File =
        File(context.applicationContext.filesDir, "web-ota")

    fun activeDir(context: Context): File = File(rootDir(context), "active")

    fun activePack(context: Context): File = File(activeDir(context), "web.pack")

    /** 增量包（kind=overlay）的激活路径。 */
    fun activeOverlayPack(context: Context): File = File(activeDir(context), "ota.pack")

    fun activeMeta(context: Context): File = File(activeDir(context), "meta.json")

    fun stagingFile(context: Context): File = File(rootDir(context), "staging.rtspack")

    /**
     * Matches the token, the absolute path or the canonical path of the staging file;
     * canonicalPath can throw, and that case yields false.
     */
    fun isStagingPath(context: Context, path: String): Boolean {
        if (path == STAGING_TOKEN) return true
        val staging = stagingFile(context)
        if (path == staging.absolutePath) return true
        return try {
            path == staging.canonicalPath
        } catch (_: Exception) {
            false
        }
    }

    fun readActiveVersion(context: Context): String {
        return readMeta(context).optString("version", "")
    }

    /**
     * Returns an empty object when meta.json is missing or is not valid JSON, so both readers fall
     * back to an empty string.
     */
    private fun readMeta(context: Context): JSONObject {
        val metaFile = activeMeta(context)
        if (!metaFile.isFile) return JSONObject()
        return try {
            JSONObject(metaFile.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            JSONObject()
        }
    }

    fun readActiveKind(context: Context): String {
        return readMeta(context).optString("kind", "")
    }

    /** 与 APK 内置资源对应的版本号（不含 -beta 等后缀）。 */
    fun bundleVersion(): String = BuildConfig.VERSION_NAME.substringBefore("-")

    /**
     * A blank version never wins, and an equal version returns false, so the bundled assets are
     * kept on a tie.
     */
    fun shouldPreferOta(otaVersion: String, bundledVersion: String): Boolean {
        if (otaVersion.isBlank()) return false
        return isNewerVersion(otaVersion, bundledVersion)
    }

    /**
     * Compares dot-separated parts numerically, padding the shorter list with zeros; a part that
     * is not an integer counts as 0. Example: "1.10" against "1.9" gives [1,10] and [1,9], and 10
     * > 9 returns true. "1.2" against "1.2.0" is equal and returns false.
     */
    fun isNewerVersion(candidate: String, current: String): Boolean {
        val candidateParts = candidate.split('.').map { it.toIntOrNull() ?: 0 }
        val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
        val n = maxOf(candidateParts.size, currentParts.size)
        for (i in 0 until n) {
            val candidateValue = candidateParts.getOrElse(i) { 0 }
            val currentValue = currentParts.getOrElse(i) { 0 }
            if (candidateValue != currentValue) return candidateValue > currentValue
        }
        return false
    }

    /**
     * error stays empty when ok is true.
     */
    data class FinalizeResult(
        val ok: Boolean,
        val error: String = "",
    )

    /**
     * 从 staging 安装到 active，并写入 meta.json。
     * kind=full  → active/web.pack
     * kind=overlay → active/ota.pack
     * 另一种 kind 的已激活 pack 会被删除。
     */
    fun finalize(
        context: Context,
        expectedSha256Hex: String,
        version: String,
        kind: String = KIND_FULL,
    ): FinalizeResult {
        /**
         * The kind is rejected before any file is touched, so the staged file survives this
         * failure.
         */
        if (kind != KIND_FULL && kind != KIND_OVERLAY) {
            return FinalizeResult(false, "unsupported OTA kind: $kind")
        }
        val staging = stagingFile(context)
        val dir = activeDir(context)
        val targetPack = if (kind == KIND_OVERLAY) activeOverlayPack(context) else activePack(context)
        val siblingPack = if (kind == KIND_OVERLAY) activePack(context) else activeOverlayPack(context)
        val meta = activeMeta(context)

        if (!staging.isFile) {
            return FinalizeResult(false, "staged file missing")
        }

        /**
         * An empty string from sha256File means the file could not be read. On that failure or on
         * a mismatch the staged file is deleted, so it cannot be finalized again. The hex
         * comparison ignores case.
         */
        val actualSha = sha256File(staging)
        if (actualSha.isEmpty()) {
            staging.delete()
            return FinalizeResult(false, "failed to hash staged file")
        }
        if (!actualSha.equals(expectedSha256Hex, ignoreCase = true)) {
            staging.delete()
            return FinalizeResult(false, "sha256 mismatch: expected $expectedSha256Hex got $actualSha")
        }

        if (!dir.exists() && !dir.mkdirs()) {
            return FinalizeResult(false, "could not create ${dir.absolutePath}")
        }

        // 先写入临时文件，成功后再 rename 到目标路径
        val tmpActive = File(dir, "${targetPack.name}.new")
        /**
         * Removes any leftover .new file from an earlier run before the staged file is moved onto
         * that name.
         */
        tmpActive.delete()

        /**
         * If the rename fails, the code copies the staged file and then deletes the original.
         */
        if (!staging.renameTo(tmpActive)) {
            // renameTo 失败时退化为 copy + delete
            val copied = staging.copyTo(tmpActive, overwrite = true)
            if (!copied.isFile) {
                return FinalizeResult(false, "failed to stage active pack")
            }
            staging.delete()
        }

        // 删除旧的 pack（另一种 kind 的 pack 以及当前目标 pack）
        val oldTarget = targetPack.takeIf { it.exists() }
        val oldSibling = siblingPack.takeIf { it.exists() }
        /**
         * The other kind's pack is deleted first, so only one kind stays active. The .new file is
         * discarded if either delete fails.
         */
        oldSibling?.let { if (!it.delete()) {
            tmpActive.delete()
            return FinalizeResult(false, "could not replace previous pack")
        } }
        oldTarget?.let { if (!it.delete()) {
            tmpActive.delete()
            return FinalizeResult(false, "could not replace active pack")
        } }

        /**
         * The target was deleted just above, so this rename puts the verified pack at its final
         * path.
         */
        if (!tmpActive.renameTo(targetPack)) {
            tmpActive.delete()
            return FinalizeResult(false, "failed to activate pack")
        }

        val metaJson = JSONObject()
            .put("version", version)
            .put("sha256", actualSha)
            .put("kind", kind)
        /**
         * meta.json is written last. A write error is reported as failure even though the new pack
         * is already at its active path.
         */
        try {
            meta.writeText(metaJson.toString(), Charsets.UTF_8)
        } catch (e: Exception) {
            return FinalizeResult(false, e.message ?: "failed to write meta.json")
        }

        Log.i("RTS-OTA", "Finalize OK version=$version kind=$kind sha256=$actualSha")
        return FinalizeResult(true)
    }

    /** 清除全部 OTA 文件与目录。 */
    fun clear(context: Context) {
        // Files are deleted before their directories, because File.delete removes a directory only
        // when it is empty.
        activePack(context).delete()
        activeOverlayPack(context).delete()
        activeMeta(context).delete()
        activeDir(context).delete()
        stagingFile(context).delete()
        rootDir(context).delete()
        Log.i("RTS-OTA", "Clear done")
    }

    /**
     * Streams the file through a 1 MiB buffer. Any exception yields an empty string, which
     * finalize treats as a hashing failure.
     */
    fun sha256File(file: File): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(1 shl 20)
                while (true) {
                    val n = input.read(buffer)
                    if (n <= 0) break
                    md.update(buffer, 0, n)
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }
}
