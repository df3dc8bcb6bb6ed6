/*
 * Holds one access-log record read from JSON and turns it to and from a CSV line. write appends
 * the line plus a newline as UTF-8. read collects bytes up to the next newline outside quotes and
 * hands the text to parse. parse splits on unquoted commas, undoes doubled quotes, and rebuilds
 * the JSON under the KEYS order, so the result goes back through the same constructor as API data.
 */
package com.evvaren.instructionmanualapp.model

import com.evvaren.instructionmanualapp.SafeDateTime
import com.evvaren.instructionmanualapp.SafeJSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * One access-log record. In the log files and in the home API each record is one CSV line:
 * date,target,action,targetID,targetSubID,productID,"targetString" (the string quoted, with "" for ").
 */
class LogData(val json: SafeJSONObject) {
    val date: SafeDateTime? = json.getDateTimeOrNull("date")
    val target: String = json.getStringOrBlank("target")
    val action: String = json.getStringOrBlank("action")
    val targetID: Long = json.getLongOrZero("targetID")
    val targetSubID: Long = json.getLongOrZero("targetSubID")
    val productID: Long = json.getLongOrZero("productID")
    val targetString: String = json.getStringOrBlank("targetString")

    /**
     * Only targetString is quoted; for example he said "hi" is written as "he said ""hi""", which
     * parse turns back into the original text.
     */
    override fun toString(): String = listOf(
        date?.toDateTimeString() ?: "", target, action, targetID.toString(), targetSubID.toString(), productID.toString()
    ).joinToString(",") + ",\"" + targetString.replace("\"", "\"\"") + "\""

    fun write(os: OutputStream) = os.write((toString() + "\n").toByteArray(Charsets.UTF_8))

    companion object {
        // Order matches the CSV columns; indexes 3 to 5 are the ID columns that parse stores as
        // Long.
        private val KEYS = listOf("date", "target", "action", "targetID", "targetSubID", "productID", "targetString")

        /** Reads the next record; null at the end of the stream. A line break inside quotes belongs to the field. */
        fun read(input: InputStream): LogData? {
            val line = ByteArrayOutputStream()
            var quoted = false
            while (true) {
                val b = input.read()
                // At end of stream a partly read line is still returned as a record; only an empty
                // remainder ends reading with null.
                if (b < 0) {
                    if (line.size() == 0) return null
                    break
                }
                // Quotes are counted per byte, which matches the characters because the quote byte
                // never occurs inside a UTF-8 multibyte sequence.
                if (b == '"'.code) quoted = !quoted
                if (b == '\n'.code && !quoted) break
                line.write(b)
            }
            return parse(line.toString("UTF-8"))
        }

        internal fun parse(line: String): LogData {
            val fields = mutableListOf<String>()
            val field = StringBuilder()
            var quoted = false
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    // Inside quotes a doubled quote is one literal quote; the i++ here plus the
                    // one after the when skips both characters.
                    quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                    c == '"' -> quoted = !quoted
                    c == ',' && !quoted -> { fields.add(field.toString()); field.setLength(0) }
                    else -> field.append(c)
                }
                i++
            }
            // The last field has no trailing comma, so it is added after the loop; an empty line
            // still yields one blank field.
            fields.add(field.toString())
            val builder = SafeJSONObject.Builder()
            KEYS.forEachIndexed { index, key ->
                val value = fields.getOrElse(index) { "" }
                if (index in 3..5) builder.put(key, value.toLongOrNull() ?: 0L) else builder.put(key, value)
            }
            return LogData(builder.build())
        }
    }
}
