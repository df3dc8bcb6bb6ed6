/*
 * Checks that AccessLogger's uncommitted logs come out as CSV that LogData.read parses back. It
 * also checks that after revertPendingLogs an earlier record comes back ahead of a newer one, and
 * that clearPendingLogs leaves an empty string.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.model.LogData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessLoggerTest {
    @Test
    fun logsAreReadAsCsvAndComeBackAfterARevert() {
        val logger = AccessLogger.sharedInstance()
        // A comma, quotes and a newline inside one field test the CSV quoting.
        val text = "a,\"b\"\nc"
        logger.logWithTarget("content", "access", 7, 2, 5, text)

        val first = logger.uncommittedLogsAsCSV
        val record = LogData.read(first.byteInputStream())!!
        assertEquals(text, record.targetString)
        assertEquals(listOf(7L, 2L, 5L), listOf(record.targetID, record.targetSubID, record.productID))

        logger.revertPendingLogs()
        logger.logWithTarget("product", "like", 8, 0, 8, "")
        val second = logger.uncommittedLogsAsCSV.byteInputStream()
        assertEquals(text, LogData.read(second)!!.targetString)
        assertEquals("like", LogData.read(second)!!.action)
        // read takes one record per call from the same stream and gives null at its end.
        assertNull(LogData.read(second))

        logger.clearPendingLogs()
        assertEquals("", logger.uncommittedLogsAsCSV)
    }
}
