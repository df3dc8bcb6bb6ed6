/*
 * Parses a group of service programs and their contracts from JSON and keeps the raw object. A
 * null array for either one yields an empty list.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeJSONObject

class ServiceGroup(json: SafeJSONObject) {
    val json: SafeJSONObject
    val programs: List<ServiceProgram>
    private val contracts: List<Contract>

    init {
        this.json = json
        programs = json.getJSONArray("programs")?.toList { ServiceProgram(it) } ?: emptyList()
        contracts = json.getJSONArray("contracts")?.toList { Contract(it) } ?: emptyList()
    }

    /**
     * Matches on exact programName equality, so a program with no matching contracts gets an empty
     * list.
     */
    fun contractsOf(programName: String): List<Contract> = contracts.filter { it.programName == programName }
}
