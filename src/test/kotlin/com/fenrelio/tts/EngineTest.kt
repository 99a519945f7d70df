/*
 * Tests the phonemizer engine and the preparation of voice model files in a Robolectric app
 * context. start extracts phoneme data into filesDir, and phonemizeAll turns text into IPA clause
 * by clause, keeping each clause's closing punctuation. prepareTtsModelFiles resolves an asset
 * name or a .dm archive path into a model file, its JSON metadata and, for archives, the folder
 * they were extracted into. The refusal cases are malformed archives, missing files and a model
 * with no metadata.
 */
package com.fenrelio.tts

import com.fenrelio.app
import com.fenrelio.dmArchive
import com.fenrelio.espeakData
import com.fenrelio.tar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineTest {

    @Test
    fun startExtractsPhonemesDirAndPhonemizesKeepingClausePunctuation() {
        val engine = Engine(app)
        // With no argument, start extracts the bundled data into "phonemes_dir" under filesDir and
        // returns true.
        assertTrue(engine.start())
        assertTrue(File(app.filesDir, "phonemes_dir/lang/gmw/en-US").isFile)
        val ipa = engine.phonemizeAll("Hello world. How are you?")
        assertEquals("həlˈoʊ wˈɜːld.hˈaʊ ɑːɹ juː?", ipa)
        // For this input, the call with arguments 1 and 2 yields exactly the string phonemizeAll
        // gives.
        assertEquals(ipa, engine.phoneme_text_to_phoneme_punct("Hello world. How are you?", 1, 2))
        // a clause that ends the text without punctuation gets none
        assertEquals("hˈaɪ,ðˈɛɹ!həlˈoʊ", engine.phonemizeAll("Hi, there! Hello"))
        // a paragraph break after an accented word adds no stray byte, nor an earlier clause's stop
        assertEquals("hˈaɪ.ðə kæfˈeɪænd mˈoːɹ", engine.phonemizeAll("Hi. The café\n\nand more"))
    }

    @Test
    fun startFailsWithoutDataAndAnUnknownLanguageIsRefused() {
        val engine = Engine(app)
        // start fails on an empty folder and succeeds with real data. phoneme_language returns 0
        // for a known language and a nonzero value for an unknown one.
        assertFalse(engine.start(File(app.filesDir, "empty").apply { mkdirs() }))
        assertTrue(engine.start(espeakData))
        assertNotEquals(0, engine.phoneme_language("zz-ZZ"))
        assertEquals(0, engine.phoneme_language("en-GB"))
    }

    @Test
    fun prepareTtsModelFilesCopiesAnAssetPairAndExtractsADm() {
        // The "asset:/" prefix copies the asset byte for byte; the metadata file is named after
        // the model plus ".json", and extractedDir stays null.
        val pair = Engine.prepareTtsModelFiles(app, "asset:/stub-voice.onnx")
        assertEquals(app.assets.open("stub-voice.onnx").readBytes().size.toLong(), pair.modelFile.length())
        assertEquals("stub-voice.onnx.json", pair.metaFile.name)
        assertNull(pair.extractedDir)

        val dm = File(app.cacheDir, "voice.dm").apply { writeBytes(dmArchive("stub-voice.onnx")) }
        // A .dm archive is unpacked together with its phoneme data. Its model is expected to come
        // out as "x.onnx" beside "x.onnx.json".
        val prepared = Engine.prepareTtsModelFiles(app, dm.absolutePath)
        assertEquals("x.onnx", prepared.modelFile.name)
        assertEquals("x.onnx.json", prepared.metaFile.name)
        assertTrue(File(prepared.extractedDir, "phonemes_dir/lang/gmw/en-US").isFile)
    }

    @Test
    fun prepareTtsModelFilesRefusesEntriesOutsideTheFolderAndMissingFiles() {
        // An entry whose path climbs out of the folder with "../" fails with
        // IllegalStateException, and nothing is written under tts_dm.
        val evil = File(app.cacheDir, "evil.dm").apply { writeBytes(tar(mapOf("../x.onnx" to ByteArray(4)))) }
        assertThrows(IllegalStateException::class.java) { Engine.prepareTtsModelFiles(app, evil.absolutePath) }
        assertFalse(File(app.filesDir, "tts_dm/x.onnx").exists())
        assertThrows(IllegalArgumentException::class.java) { Engine.prepareTtsModelFiles(app, "missing.onnx") }
        val lone = File(app.cacheDir, "lone.onnx").apply { writeBytes(ByteArray(4)) }
        // A path that does not exist, or a model with no metadata file beside it, fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Engine.prepareTtsModelFiles(app, lone.absolutePath) }
    }
}
