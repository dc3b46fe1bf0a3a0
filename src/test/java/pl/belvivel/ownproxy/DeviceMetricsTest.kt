/*
 * Samples file usage in a fresh Robolectric app and checks what the walk counts, where it stops
 * and when it marks the result partial.
 */
package pl.belvivel.ownproxy

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceMetricsTest {
    @Test
    fun sampleCountsOwnedFilesAndMarksAnIncompleteWalk() {
        File(app().filesDir, "owned.bin").writeBytes(ByteArray(100))
        UpdateAgent.file(app(), "op").writeBytes(ByteArray(30))
        File(app().externalCacheDir, "ownproxy-installer").apply { mkdirs() }.resolve("op.apk").writeBytes(ByteArray(20))
        val sample = DeviceMetrics.sample(app())
        assertEquals(2, sample.getInt("ownedFileCount"))
        // 130 is owned.bin's 100 plus the update file's 30. The update file is counted with the
        // owned files, but the installer copy in the external cache is not.
        assertEquals(130L, sample.getLong("ownedBytes"))
        // 50 is the update file's 30 plus the installer copy's 20.
        assertEquals(50L, sample.getLong("updateBytes"))
        assertFalse(sample.getBoolean("filesPartial"))
        assertTrue(sample.has("pssKiB") && sample.has("openFdCount"))
        // A symbolic link, here to a directory outside the app, marks the walk partial.
        Files.createSymbolicLink(File(app().filesDir, "link").toPath(), File("/tmp").toPath())
        assertTrue(DeviceMetrics.sample(app()).getBoolean("filesPartial"))
    }

    @Test
    fun walkStopsAtItsFileAndDepthLimits() {
        val many = File(app().filesDir, "many").apply { mkdirs() }
        repeat(300) { File(many, "f$it").writeText("x") }
        DeviceMetrics.sample(app()).let {
            assertTrue(it.getBoolean("filesPartial"))
            // The walk stops at its file limit with 254 of the 300 files counted.
            assertEquals(254, it.getInt("ownedFileCount"))
        }
        many.deleteRecursively()
        val deepest = File(app().filesDir, "1/2/3").apply { mkdirs() }
        File(deepest, "kept").writeBytes(ByteArray(5))
        // Three directory levels below filesDir are still walked completely.
        assertFalse(DeviceMetrics.sample(app()).getBoolean("filesPartial"))
        File(deepest, "4").mkdir()
        File(deepest, "4/beyond").writeBytes(ByteArray(7))
        DeviceMetrics.sample(app()).let {
            assertTrue(it.getBoolean("filesPartial"))
            // Only kept's 5 bytes count; the 7 bytes one level deeper are skipped.
            assertEquals(5L, it.getLong("ownedBytes"))
        }
    }
}
