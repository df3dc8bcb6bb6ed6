/*
 * Runs submitted tasks one at a time, in submission order, on AsyncTask's thread pool; execute
 * queues a wrapper and starts it only when nothing is active.
 */
package com.evvaren.instructionmanualapp

import android.os.AsyncTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

class SerialExecutor : Executor {
    private val mTasks: ArrayDeque<Runnable> = ArrayDeque<Runnable>()
    private var mActive: Runnable? = null
    @Synchronized
    override fun execute(r: Runnable) {
        mTasks.offer(Runnable {
            try {
                r.run()
            } finally {
                // Placed in finally so the next task starts even if this one throws.
                scheduleNext()
            }
        })
        if (mActive == null) {
            scheduleNext()
        }
    }

    @Synchronized
    private fun scheduleNext() {
        if ((mTasks.poll().also { mActive = it }) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive)
        }
    }
}
