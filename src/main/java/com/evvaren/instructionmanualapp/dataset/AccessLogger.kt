/*
 * Keeps an append-only access log of LogData records and a separate file holding the latest access
 * record for each ownership. logWithTarget appends each event to the log and, for ownership
 * accesses, updates the in-memory map and rewrites the last-access file from it.
 * uncommittedLogsAsCSV moves the log's bytes into a pending file and returns every pending record
 * as text. clearPendingLogs then discards the pending file, while revertPendingLogs merges it back
 * into the log.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.LogData
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.Date
import java.util.HashMap

object AccessLogger {
    private const val TAG = "AccessLogger"
    private const val ACCESS_LOGGER_TARGET_OWNERSHIP = "ownership"
    private const val ACCESS_LOGGER_ACTION_ACCESS = "access"


    @JvmStatic
    fun sharedInstance(): AccessLogger {
        return AccessLogger
    }

    /**
     * Each read empties the access log. The pending file is opened for appending, so records from
     * earlier reads stay in it, and are returned again, until clearPendingLogs or
     * revertPendingLogs runs.
     */
    val uncommittedLogsAsCSV: String
        get() {
        val originalFilePath: String = ApplicationData.sharedInstance().accessLogPath()
        val pendingLogsPath: String = ApplicationData.sharedInstance().pendingAccessLogPath()
        try {
            // Move the current log contents into the pending file and start a fresh log
            FileInputStream(originalFilePath).use { inputStream ->
                val availableBytes = inputStream.available()
                val data = ByteArray(availableBytes)
                inputStream.read(data)

                FileOutputStream(pendingLogsPath, true).use { outputStream ->
                    outputStream.write(data)
                }
            }
            // Deleting and recreating the file leaves an empty log, so records written after this
            // point stay apart from those just moved.
            val originalFile = File(originalFilePath)
            originalFile.delete()
            originalFile.createNewFile()

        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }


        val sb = StringBuffer()

        try {
            // Records are read one at a time until LogData.read returns null, and each becomes one
            // line of the result; an exception ends the loop and keeps the lines gathered so far.
            val fis = FileInputStream(pendingLogsPath)
            while (true) {
                val logData = LogData.Companion.read(fis) ?: break
                sb.append(logData.toString() + "\n")
            }
        } catch (e: Exception) {
            Log.e(TAG, "getLogsAsCSV ", e)
        }

        return sb.toString()
    }

    private fun loadLastAccessed(): SafeJSONObject? {
        try {
            val filePath = ApplicationData.sharedInstance().lastAccessLogPath()

            FileInputStream(filePath).use { inputStream ->
                val availableBytes = inputStream.available()
                val data = ByteArray(availableBytes)
                inputStream.read(data)


                val jsonStr = String(data)
                return SafeJSONObject(jsonStr)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadLastAccessed ", e)
            return null
        }
    }

    private fun saveLastAccessed(json:SafeJSONObject.Builder) {
        try {
            val filePath = ApplicationData.sharedInstance().lastAccessLogPath()

            val file1 = File(filePath)
            // The stream is opened without append, so each save replaces the whole file.
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(file1), Charsets.UTF_8))).use { printWriter ->
                val jsonString = json.toString()
                printWriter.write(jsonString)
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveLastAccessed ", e)
        }
    }

    fun logWithTarget(
        target: String, action: String, targetID: Long,
        targetSubID: Long, productID: Long, targetString: String
    ) {
        try {
            val accessLogPath: String = ApplicationData.sharedInstance().accessLogPath()
            val json: SafeJSONObject = SafeJSONObject.Builder().run {
                // This timestamp is what lastAccessedForOwnership later returns for ownership
                // accesses.
                put("date", SafeDateTime(Date()))
                put("target", target)
                put("action", action)
                put("targetID", targetID)
                put("targetSubID", targetSubID)
                put("productID", productID)
                put("targetString", targetString)
                build()
            }
            val newLog = LogData(json)

            FileOutputStream(accessLogPath, true).use { os ->
                newLog.write(os)
            }

            if (action == ACCESS_LOGGER_ACTION_ACCESS && target == ACCESS_LOGGER_TARGET_OWNERSHIP) {
                // Keyed by targetID, so a later access replaces the earlier entry: accessing
                // ownership 5, then 7, then 5 again leaves two entries, with 5 holding the newest
                // record.
                ownershipsLastAccessedDateMap.put(newLog.targetID, newLog)
                // The whole map is written every time, as an object whose "ownership" key holds
                // every record's JSON, the shape createOwnershipsLastAccessedMap reads back.
                val array = SafeJSONArray.Builder().putIter(ownershipsLastAccessedDateMap.values) { d -> d.json }.build()
                saveLastAccessed(SafeJSONObject.Builder().apply { put("ownership", array) })
            }

        } catch (ex: Exception) {
            Log.e(TAG, "logWithTarget ", ex)
        }
    }

    fun clearPendingLogs() {
        val pendingLogsPath: String = ApplicationData.sharedInstance().pendingAccessLogPath()
        val pendingFile = File(pendingLogsPath)
        pendingFile.delete()
    }

    fun revertPendingLogs() {
        val originalFilePath: String = ApplicationData.sharedInstance().accessLogPath()
        val pendingLogsPath: String = ApplicationData.sharedInstance().pendingAccessLogPath()
        try {

            // The current log is appended after the pending records, so older entries come first;
            // the rename then makes the combined file the access log.
            FileInputStream(originalFilePath).use { inputStream ->
                val availableBytes = inputStream.available()
                val data = ByteArray(availableBytes)
                inputStream.read(data)

                FileOutputStream(pendingLogsPath, true).use { outputStream ->
                    outputStream.write(data)
                }
            }
            val pendingFile = File(pendingLogsPath)
            val originalFile = File(originalFilePath)
            pendingFile.renameTo(originalFile)
            clearPendingLogs()
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * Yields an empty map when the file is missing or unreadable, or has no "ownership" array;
     * duplicate targetIDs keep the last entry read.
     */
    private fun createOwnershipsLastAccessedMap(): MutableMap<Long, LogData> {
        val map  = HashMap<Long, LogData>()
        loadLastAccessed()?.let {
                it.getJSONArray("ownership")?.forEach { item ->
                    val log = LogData(item)
                    map[log.targetID] = log
                }

        }
        return map
    }

    /**
     * Built once, when the object is first used; after that only logWithTarget changes it.
     */
    private var ownershipsLastAccessedDateMap: MutableMap<Long, LogData> = createOwnershipsLastAccessedMap()

    fun lastAccessedForOwnership(ownershipID: Long): SafeDateTime? {
        return ownershipsLastAccessedDateMap.get(ownershipID)?.date
    }
}
