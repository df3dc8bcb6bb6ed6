/*
 * Singleton whose point() returns itself and whose value() returns a fixed name.
 */
package com.evvaren.instructionmanualapp.model

object CommitPoint {

    fun point(): CommitPoint {
        return this
    }

    fun value(): String {
        return "CommitPoint"
    }
}
