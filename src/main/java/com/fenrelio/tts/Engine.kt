package com.fenrelio.tts

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * [ctx]: used for asset access when extracting phoneme data into filesDir.
 * For `.dm`, we extract into `filesDir/tts_dm/<dmName>/` and return the extracted `.onnx` + `.json`.
 */
class Engine(private val ctx: Context) {

    /**
     * Every Engine loads the native library. Repeated loads are no-ops in the same process.
     */
    init { System.loadLibrary("tts-jni") }

    /** Starts the phonemizer engine, extracting phoneme data from assets if needed. */
    fun start(phonemesDir: File? = null): Boolean {
        // A supplied directory is used only if it exists and is a directory. Otherwise the bundled
        // data is copied into filesDir.
        val root = if (phonemesDir != null && phonemesDir.exists() && phonemesDir.isDirectory) {
            phonemesDir
        } else {
            extractDataOnce("phonemes_dir")
        }

        Log.d("TTS", "Engine.start(): phonemes root = ${root.absolutePath}")

        val set = phonemes_number(2)
        // Any non-zero status fails start().
        if (phoneme_Initialize(set, 500, root.absolutePath, 0) != 0) return false
        if (phoneme_language("en-US") != 0) return false

        return true
    }

    /**
     * Phonemizes the whole text step by step, appending the recovered
     * terminating punctuation after each step where needed.
     */
    fun phonemizeAll(text: String, withPunctuation: Int = 1, flags: Int = 2): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The buffer below holds the same bytes as cStr, so the native step always sees a
        // zero-terminated string.
        val cStr = bytes + 0.toByte()  // Null-terminate
        val buffer = ByteBuffer.allocateDirect(cStr.size).apply {
            put(cStr)
            position(0)
        }

        var offset = 0
        val out = StringBuilder()

        while (true) {
            val result = phonemeTextToPhonemePunctStep(
                bytes = buffer,
                offset = offset,
                withPunctuation = withPunctuation,
                flags = flags
            ) ?: break

            out.append(result.phonemeOut)

            // Unless the step ended on terminator 589864, recover the terminating character from the input
            if (result.terminator != 589864) {
                // cStr always ends in a zero byte, so utf8 is the text up to its first zero byte.
                val index = cStr.indexOf(0)
                val utf8 = if (index >= 0) String(cStr, 0, index, Charsets.UTF_8) else text

                // newOffset - 1 is the last byte the step consumed. When newOffset is 0, i starts
                // at -1, the scan is skipped and the i < 0 case below applies.
                var i = result.newOffset - 1
                Log.d("PhonemeTerminator", "✅ Full cString: \"$utf8\"")
                Log.d("PhonemeTerminator", "🔢 inputPtr offset from base: ${result.newOffset} (index = $i)")

                // Scan backwards from index until a non-alphanumeric, non-whitespace char is found,
                // within this step's bytes
                while (i >= offset) {
                    // The scan works per byte. Bytes of multi-byte UTF-8 characters (0x80 and up)
                    // are passed over like letters, so only a single-byte character can be
                    // appended as the terminator.
                    val byteVal = buffer.get(i).toInt() and 0xFF
                    val char = byteVal.toChar()

                    Log.d(
                        "PhonemeTerminator",
                        "🔍 Backward index $i: byte = $byteVal, char = '$char'"
                    )

                    if (byteVal < 0x80 && !char.isLetterOrDigit() && !char.isWhitespace()) {
                        Log.d("PhonemeTerminator", "✅ Found terminating char: '$char' at index $i")
                        out.append(char)
                        break
                    }
                    i--
                }

// Special case: if no non-alpha char found and inputPtr is null (offset 0)
                if (i < 0) {
                    Log.w("PhonemeTerminator", "⚠️ No non-alphanumeric terminator char found before inputPtr")

                    // At offset 0 this appends the last character of the whole input instead of a
                    // scanned one.
                    if (result.newOffset == 0 && utf8.isNotEmpty()) {
                        val lastChar = utf8.last()
                        Log.d("PhonemeTerminator", "ptr == null → using last character of cString = $lastChar")
                        out.append(lastChar)
                    }
                }

            }

            offset = result.newOffset

            // cStr.size - 1 is the index of the trailing zero. For "Hi." cStr has 4 bytes, so the
            // loop stops once offset reaches 3. Offset 0 is the end of the input reported as a
            // null pointer, and stops it too.
            if (offset == 0 || offset >= cStr.size - 1) break
        }

        return out.toString()
    }


    /** One conversion step (returns phoneme string + updated offset + terminator). */
    external fun phonemeTextToPhonemePunctStep(
        bytes: ByteBuffer,
        offset: Int,
        withPunctuation: Int,
        flags: Int
    ): PhonemeStep?

    external fun phoneme_language(lang: String): Int
    external fun phonemes_number(mask: Int): Int
    external fun phoneme_Initialize(phonemeSet: Int, bufferLen: Int, dataPath: String, options: Int): Int

    external fun phoneme_text_to_phoneme_punct(text: String, withPunctuation: Int, flags: Int): String

    private fun extractDataOnce(assetRoot: String): File {
        val dstRoot = File(ctx.filesDir, assetRoot)
        // An existing directory is reused without checking its contents.
        if (dstRoot.exists()) return dstRoot
        copyDirFromAssets(assetRoot, dstRoot)
        return dstRoot
    }

    private fun copyDirFromAssets(assetPath: String, out: File) {
        val children = ctx.assets.list(assetPath)
        // A null or empty listing returns before out is created.
        if ((children?.isEmpty()) != false) return

        out.mkdirs()
        // children is non-null here because the null case returned above.
        for (name in children!!) {
            val childAsset = "$assetPath/$name"
            val childOut   = File(out, name)
            // Assets without children are copied as files
            if ((ctx.assets.list(childAsset)?.isEmpty()) != false) {
                childOut.parentFile?.mkdirs()
                ctx.assets.open(childAsset).use { ins -> childOut.outputStream().use { fos -> ins.copyTo(fos) } }
            } else {
                copyDirFromAssets(childAsset, childOut) // recurse
            }
        }
    }

    // --- DM unpacker ---

    data class PreparedModelFiles(
        val modelFile: File,
        val metaFile: File,
        val extractedDir: File? = null
    )

    companion object {
        /**
         * The delimiter is matched as its UTF-8 bytes. If it changes, existing .dm files no longer
         * split and are extracted as a single TAR.
         */
        private const val DM_DELIM = "####%$#\$%\$#^&^*&*^#\$%#\$%#\$#%^&&*****###"

        /**
         * Copies/extracts model assets into real files in internal storage, then returns File handles.
         * - An existing absolute file path is used directly (`.dm` files are extracted).
         * - "asset:/", "file:///android_asset/" and "/android_asset/" prefixes are stripped.
         * - If it's `.dm`, extracts to `filesDir/tts_dm/<dmName>/` (an asset keeps its folders) and
         *   finds `.onnx` + `.json`.
         * - Otherwise uses copyAssetOnceStatic() and expects `<modelRef>.json`.
         */
        @JvmStatic
        fun prepareTtsModelFiles(ctx: Context, modelRef: String): PreparedModelFiles {
            val ref = normalizeModelRef(modelRef)

            // ---- Absolute file support ----
            val asFile = File(ref)
            // Only existing absolute paths are used directly. Relative paths are resolved as
            // assets.
            if (asFile.isAbsolute && asFile.exists()) {
                // already internal or anywhere absolute
                if (asFile.name.endsWith(".dm", ignoreCase = true)) {
                    val outDir = File(ctx.filesDir, "tts_dm/${asFile.nameWithoutExtension}")
                    return extractDmAndFindModel(asFile, outDir).let { (onnx, json) ->
                        PreparedModelFiles(onnx, json, outDir)
                    }
                }
                // The meta name is the full model name plus ".json", so "voice.onnx" pairs with
                // "voice.onnx.json".
                val json = File(asFile.parentFile ?: ctx.filesDir, asFile.name + ".json")
                if (!json.exists()) throw IllegalArgumentException("Meta JSON not found next to model: ${json.absolutePath}")
                return PreparedModelFiles(asFile, json, null)
            }

            // ---- Asset logic ----
            val assetPath = ref
            if (!isProbablyAssetPath(ctx, assetPath)) {
                throw IllegalArgumentException("Asset not found: '$assetPath' (from '$modelRef')")
            }

            return if (assetPath.endsWith(".dm", ignoreCase = true)) {
                val dmFile = copyAssetOnceStatic(ctx, assetPath) // copies to filesDir
                val outDir = File(ctx.filesDir, "tts_dm/${assetPath.substringBeforeLast('.')}")
                extractDmAndFindModel(dmFile, outDir).let { (onnx, json) ->
                    PreparedModelFiles(onnx, json, outDir)
                }
            } else {
                val modelFile = copyAssetOnceStatic(ctx, assetPath)
                val metaFile  = copyAssetOnceStatic(ctx, "$assetPath.json")
                PreparedModelFiles(modelFile, metaFile, null)
            }
        }

        private fun copyAssetOnceStatic(ctx: Context, assetName: String): File {
            // The destination keeps the asset path, so "models/a.onnx" becomes
            // filesDir/models/a.onnx and a same-named asset in another folder gets its own file.
            val dst = File(ctx.filesDir, assetName)
            if (dst.exists()) return dst
            ctx.assets.open(assetName).use { input ->
                dst.parentFile?.mkdirs()
                FileOutputStream(dst).use { out -> input.copyTo(out) }
            }
            return dst
        }

        private fun normalizeModelRef(modelRef: String): String {
            var s = modelRef.trim()
            // Each prefix is stripped at most once, so "asset:/models/a.dm" becomes "models/a.dm".
            if (s.startsWith("asset:/"))                  s = s.removePrefix("asset:/")
            if (s.startsWith("file:///android_asset/"))  s = s.removePrefix("file:///android_asset/")
            if (s.startsWith("/android_asset/"))         s = s.removePrefix("/android_asset/")
            return s
        }

        /**
         * Directories cannot be opened, so a reference to an asset directory is rejected.
         */
        private fun isProbablyAssetPath(ctx: Context, assetPath: String): Boolean =
            runCatching { ctx.assets.open(assetPath).close() }.isSuccess

        /**
         * DM layout:
         *   [TAR part A][DELIM][TAR part B]
         * Each part is a full TAR stream (ustar).
         */
        private fun extractDmAndFindModel(dmFile: File, outDir: File): Pair<File, File> {
            if (!outDir.exists()) outDir.mkdirs()

            // If already extracted, reuse quickly.
            val alreadyOnnx = outDir.listFiles()?.firstOrNull { it.isFile && it.name.endsWith(".onnx", ignoreCase = true) }
            // Only files at the top level of outDir count here. If the model was extracted into a
            // subdirectory, the whole archive is extracted again on every call.
            val alreadyJson = outDir.listFiles()?.firstOrNull { it.isFile && it.name.endsWith(".json", ignoreCase = true) }
            if (alreadyOnnx != null && alreadyJson != null) {
                Log.d("TTS", "DM already extracted: ${outDir.absolutePath}")
                return alreadyOnnx to alreadyJson
            }

            val bytes = dmFile.readBytes()
            val delimBytes = DM_DELIM.toByteArray(Charsets.UTF_8)

            // Find delimiter.
            var idx = -1
            // The first match wins. If bytes is shorter than the delimiter, the range is empty and
            // idx stays -1.
            for (i in 0..(bytes.size - delimBytes.size)) {
                var same = true
                for (j in delimBytes.indices) {
                    if (bytes[i + j] != delimBytes[j]) { same = false; break }
                }
                if (same) { idx = i; break }
            }

            if (idx >= 0) {
                val partA = bytes.copyOfRange(0, idx)
                val partB = bytes.copyOfRange(idx + delimBytes.size, bytes.size)

                Log.d("TTS", "DM split: partA=${partA.size} partB=${partB.size}")
                extractTarBytes(partA, outDir)
                // Both parts go into the same outDir, so an entry in part B replaces a same-named
                // file from part A.
                extractTarBytes(partB, outDir)
            } else {
                // Fallback: no delimiter; try to treat as a TAR stream
                Log.d("TTS", "DM has no delimiter; extracting as single TAR (${bytes.size} bytes)")
                extractTarBytes(bytes, outDir)
            }

            // Find extracted model/meta
            val onnx = outDir.walkTopDown().firstOrNull { it.isFile && it.name.endsWith(".onnx", ignoreCase = true) }
                ?: throw IllegalStateException("DM extraction produced no .onnx in ${outDir.absolutePath}")

            // Prefer meta next to model: "<onnxName>.json"
            val expectedJson = File(onnx.parentFile, onnx.name + ".json")
            // Without "<onnxName>.json" next to the model, the first .json in walk order is used.
            val json = if (expectedJson.exists()) expectedJson
            else outDir.walkTopDown().firstOrNull { it.isFile && it.name.endsWith(".json", ignoreCase = true) }
                ?: throw IllegalStateException("DM extraction produced no .json in ${outDir.absolutePath}")

            Log.d("TTS", "DM extracted model=${onnx.absolutePath} meta=${json.absolutePath}")
            return onnx to json
        }

        /** Minimal USTAR reader (sufficient for these DM payloads). */
        private fun extractTarBytes(tarBytes: ByteArray, outDir: File) {
            var off = 0
            val baseDir = outDir.canonicalFile

            fun readOctal(buf: ByteArray, start: Int, len: Int): Long {
                var i = start
                val end = start + len
                // Leading NULs and spaces are skipped, and the first NUL or space after the digits
                // ends the number.
                while (i < end && (buf[i] == 0.toByte() || buf[i] == ' '.code.toByte())) i++
                var v = 0L
                while (i < end) {
                    val c = buf[i]
                    if (c == 0.toByte() || c == ' '.code.toByte()) break
                    // Each digit adds three bits. The size field "00000001750" gives 1*512 + 7*64
                    // + 5*8 = 1000.
                    v = (v shl 3) + (c - '0'.code.toByte())
                    i++
                }
                return v
            }

            // A tail shorter than one 512-byte header is ignored.
            while (off + 512 <= tarBytes.size) {
                val header = tarBytes.copyOfRange(off, off + 512)

                // All-zero block => end
                if (header.all { it == 0.toByte() }) return

                val name0 = String(header.copyOfRange(0, 100), Charsets.UTF_8).trim { it == '\u0000' }
                // The ustar prefix field spans bytes 345 to 499. When it is set, it is joined to
                // the 100-byte name with '/'.
                val prefix = String(header.copyOfRange(345, 500), Charsets.UTF_8).trim { it == '\u0000' }
                val fullName = if (prefix.isNotEmpty()) "$prefix/$name0" else name0

                val size = readOctal(header, 124, 12)
                val typeFlag = header[156].toInt().toChar()

                off += 512

                val outFile = File(outDir, fullName)
                val canonicalOut = outFile.canonicalFile
                // An entry whose canonical path leaves baseDir, such as "../x", aborts the whole
                // extraction. Files already written by earlier entries stay on disk.
                if (canonicalOut != baseDir && !canonicalOut.path.startsWith(baseDir.path + File.separator)) {
                    throw IllegalStateException("Corrupt TAR: entry '$fullName' lies outside ${baseDir.absolutePath}")
                }
                // Only type '5' is treated as a directory. Every other type flag is written as a
                // regular file of size bytes.
                if (typeFlag == '5') {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    val end = off + size.toInt()
                    if (end > tarBytes.size) throw IllegalStateException("Corrupt TAR: truncated entry '$fullName'")
                    FileOutputStream(outFile).use { fos ->
                        fos.write(tarBytes, off, size.toInt())
                    }
                }

                off += size.toInt()
                // Pad to 512-byte boundary
                val pad = (512 - (off % 512)) % 512
                off += pad
            }
        }
    }
}
