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
        val sample = DeviceMetrics.sample(app())
        assertEquals(2, sample.getInt("ownedFileCount"))
        assertEquals(130L, sample.getLong("ownedBytes"))
        assertEquals(30L, sample.getLong("updateBytes"))
        assertFalse(sample.getBoolean("filesPartial"))
        assertTrue(sample.has("pssKiB") && sample.has("openFdCount"))
        Files.createSymbolicLink(File(app().filesDir, "link").toPath(), File("/tmp").toPath())
        assertTrue(DeviceMetrics.sample(app()).getBoolean("filesPartial"))
    }
}
