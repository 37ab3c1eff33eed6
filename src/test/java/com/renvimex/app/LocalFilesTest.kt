/*
 * Exercises the bridge's file calls inside the activity's external Downloads folder. It covers
 * listing, chunked reading, chunked writing with commit or abort, folder creation and path
 * refusal. Every call returns a JSON string with an ok flag. `ok` asserts success and returns the
 * parsed object, and `refused` asserts failure. Transfer paths are relative to a root argument,
 * where "" resolves to the Downloads folder. Data crosses the bridge as Base64.
 */
package com.renvimex.app

import android.os.Environment
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalFilesTest {
    private val app = LaunchedApp()
    private val bridge = app.bridge
    /**
     * Canonical, because listings and saved paths are compared to this path as strings.
     */
    private val downloads = app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.canonicalFile

    private fun ok(result: String) = JSONObject(result).also { assertTrue(result, it.getBoolean("ok")) }
    private fun refused(result: String) = assertFalse(result, JSONObject(result).getBoolean("ok"))
    /**
     * NO_WRAP keeps the encoding free of line breaks, so strings compare directly with the
     * bridge's dataBase64.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun browsesRootsThenAFolderSortedFoldersFirst() {
        // An empty path lists the roots, and Downloads must be one of them.
        val roots = ok(bridge.listLocalFiles("")).getJSONArray("entries")
        assertTrue((0 until roots.length()).any { roots.getJSONObject(it).getString("path") == downloads.path })

        val folder = File(downloads, "music").apply { mkdirs() }
        File(folder, "b.txt").writeText("b")
        File(folder, "Zeta").mkdir()
        File(folder, "A.txt").writeText("a")
        val listing = ok(bridge.listLocalFiles(folder.path))
        val entries = listing.getJSONArray("entries")
        // Folders come first (Zeta before A.txt), then files by name.
        assertEquals(listOf("Zeta", "A.txt", "b.txt"), (0 until entries.length()).map { entries.getJSONObject(it).getString("name") })
        assertTrue(entries.getJSONObject(0).getBoolean("isDir"))
        // The listing reports Downloads as the parent of music.
        assertEquals(downloads.path, listing.getString("parent"))

        // A path outside the roots and a relative path are both refused.
        refused(bridge.listLocalFiles("/etc"))
        refused(bridge.listLocalFiles("music"))
    }

    @Test
    fun readsAFileInChunks() {
        val file = File(downloads, "notes.txt").apply { writeText("0123456789") }
        // A chunk is asked for by offset and length. The first 6 of 10 bytes are not yet the end
        // of the file.
        val first = ok(bridge.readLocalFileChunk(file.path, 0, 6))
        assertEquals(base64("012345"), first.getString("dataBase64"))
        assertFalse(first.getBoolean("eof"))
        assertEquals(10, first.getInt("totalSize"))
        // Asking for 6 bytes from offset 6 returns only the 4 that remain, and sets eof.
        val last = ok(bridge.readLocalFileChunk(file.path, 6, 6))
        assertEquals(base64("6789"), last.getString("dataBase64"))
        assertTrue(last.getBoolean("eof"))
    }

    @Test
    fun receivesANestedFileInChunksAndCommitsIt() {
        val part = "photos/2024/.renvimex-transfer-1.part"
        // Each chunk's offset must equal the bytes already written: "hello " is 6 bytes, so the
        // next chunk starts at 6. Missing folders in the path are created.
        ok(bridge.writeLocalFileChunk("", part, 0, base64("hello "), false))
        ok(bridge.writeLocalFileChunk("", part, 6, base64("world"), false))
        // Committing moves the part file to the target name and removes the part file.
        val saved = ok(bridge.finishLocalFileTransfer("", part, "photos/2024/greeting.txt", true)).getString("savedPath")
        assertEquals(File(downloads, "photos/2024/greeting.txt").path, saved)
        assertEquals("hello world", File(saved).readText())
        assertFalse(File(downloads, part).exists())
    }

    @Test
    fun abortsATransfer() {
        val part = ".renvimex-transfer-2.part"
        ok(bridge.writeLocalFileChunk(downloads.path, part, 0, base64("partial"), false))
        // Finishing with false deletes the part file, creates nothing and reports an empty
        // savedPath.
        assertEquals("", ok(bridge.finishLocalFileTransfer(downloads.path, part, "done.txt", false)).getString("savedPath"))
        assertFalse(File(downloads, part).exists())
        assertFalse(File(downloads, "done.txt").exists())
    }

    @Test
    fun createsAFolder() {
        // With the last flag true the path is made as a folder, and the empty data is not written.
        ok(bridge.writeLocalFileChunk("", "albums/summer", 0, "", true))
        assertTrue(File(downloads, "albums/summer").isDirectory)
    }

    @Test
    fun refusesUnsafeTransferPaths() {
        // Refused forms: parent steps, absolute paths, reserved device names with or without an
        // extension, the characters ? and |, a trailing dot or space, and a drive-style colon.
        for (path in listOf("../escape.txt", "/tmp/escape.txt", "a/CON.txt", "LPT1",
                "a/b?.txt", "a|b", "name.", "name ", "c:evil")) {
            refused(bridge.writeLocalFileChunk("", path, 0, base64("x"), false))
        }
        // A first chunk at offset 4, with nothing written before, is refused, so chunks cannot
        // leave a gap.
        refused(bridge.writeLocalFileChunk("", "gap.txt", 4, base64("x"), false))
        // Finishing a name that was never written, and that lacks the .renvimex-transfer- part
        // naming, is refused.
        refused(bridge.finishLocalFileTransfer("", "not-a-transfer.txt", "x.txt", true))
    }
}
