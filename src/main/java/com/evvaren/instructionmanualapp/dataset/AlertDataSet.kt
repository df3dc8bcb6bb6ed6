/*
 * Tracks which alert messages have already been shown, so each is offered only once, and persists
 * the shown IDs as a JSON array. dataSet() creates the shared instance and loads the saved IDs;
 * onNotified records a new ID and saves. During a commit, a CommitPoint marker in the same list
 * separates IDs recorded before the commit from later ones. endCommitWithSuccess uses that marker
 * to decide which IDs to drop, and it also installs the new messages.
 */
package com.evvaren.instructionmanualapp.dataset

import android.util.Log
import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONArray
import com.evvaren.instructionmanualapp.model.AlertMessage
import com.evvaren.instructionmanualapp.model.CommitPoint
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.PrintWriter

class AlertDataSet {

    private var mAlertMessages: List<AlertMessage>? = null
    /**
     * Holds Long IDs plus, during a commit, the CommitPoint marker; only the Longs are written to
     * disk.
     */
    private var mNotifiedIds: MutableList<Any> = ArrayList()

    fun setAlertMessages(alertMessages: List<AlertMessage>?) {
        mAlertMessages = alertMessages
    }

    companion object {
        private const val TAG = "AlertDataSet"
        private var sDataSet: AlertDataSet? = null;

        fun dataSet():AlertDataSet {
            var set = sDataSet;
            if( set == null ) {
                set = AlertDataSet();
                sDataSet = set;
                set.load();
            }
            return set;
        }
    }

    /**
     * Drops this message from the current list, so getAlertMessage() offers the next one.
     */
    fun removeAlertMessage(alertMessage: AlertMessage) {
        mAlertMessages = mAlertMessages?.filter { it !== alertMessage }
    }

    fun getAlertMessage():AlertMessage? {
        return getAlertMessageWithType(null);
    }

    fun getAlertMessageWithType(type: String?): AlertMessage? {
        val alertMessages = mAlertMessages ?: return null
        alertMessages.forEach {
            // A null type matches any message, and the first unnotified message in list order is
            // returned.
            if (!mNotifiedIds.contains(it.id) && (type == null || type == it.type)) return it
        }
        return null
    }

    fun onNotified(id: Long) {
        synchronized(this) {
            if (id > 0 && !mNotifiedIds.contains(id)) {
                mNotifiedIds.add(id)
                save()
            }
        }
        // The list is cleared even when the ID was ignored, so no message is offered until a new
        // list is set.
        setAlertMessages(null)
    }

    private fun save() {
        try {
            val alertsDataPath = ApplicationData.sharedInstance().alertsDataPath()
            val file = File(alertsDataPath)
            val fw = FileWriter(file)
            val bw = BufferedWriter(fw)
            val out = PrintWriter(bw)
            out.write(getNotifiedIds().toString())
            out.close()
        } catch (e: Exception) {
            Log.e(TAG, "save $e")
        }
    }

    private fun load() {
        val alertsDataPath: String =  ApplicationData.sharedInstance().alertsDataPath()
        try {

            val inputStream = FileInputStream(alertsDataPath)
            val fileLen = inputStream.available();
            val fileData = ByteArray(fileLen)
            inputStream.read(fileData)
            inputStream.close()
            // Replaces the list wholesale; if the file is missing or unparsable, the existing list
            // stays.
            mNotifiedIds = SafeJSONArray(String(fileData)).toLongList().toMutableList<Any>()


        } catch (ex: Exception) {
            Log.e(TAG, "load $ex")
        }
    }

    fun beginCommit() {
        if (isBeingCommitted())
            return;
        synchronized(this) {
            // Appended at the end, so every ID already present sits before the marker.
            mNotifiedIds.add(CommitPoint.point())
            save()
        }
    }
    fun endCommitWithSuccess(success:Boolean, alerts: SafeJSONArray?) {
        synchronized(this) {
            setAlertMessages(alerts?.run { toList { AlertMessage(it) } })
            val commitPoint = CommitPoint.point()
            val idx = mNotifiedIds.indexOf(commitPoint)
            // With [3, 8, marker, 11], success leaves [11], dropping the IDs the commit covered,
            // while failure leaves [3, 8, 11].
            if (idx >= 0) {
                // On success drop everything up to and including the commit point, otherwise only the commit point
                for (i in 0 until (if (success) idx + 1 else 1)) mNotifiedIds.removeAt(if (success) 0 else idx)
            }
            save()
        }
    }
    // Removes the commit point marker without ending the commit
    fun removeCommitPoint(){
        mNotifiedIds.remove(CommitPoint.point())
    }

    fun hasPendingUpdate():Boolean{
        // True while any ID remains, whether or not the marker is present.
        return mNotifiedIds.any{it !is CommitPoint};
    }
    fun isBeingCommitted():Boolean{
       return mNotifiedIds.contains(CommitPoint.point());
    }

    fun getNotifiedIds() :SafeJSONArray.Builder {
        return SafeJSONArray.Builder().apply {
            mNotifiedIds.forEach {
                // Skips the marker, so a saved file never contains it and a reload does not
                // restore a commit in progress.
                if( it is Long ) {
                    this.put(it);
                }
            }
        }
    }

}
