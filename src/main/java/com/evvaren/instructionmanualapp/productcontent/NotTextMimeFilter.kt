/*
 * Returns true for a null MIME type or any type not starting with "text/".
 */
package com.evvaren.instructionmanualapp.productcontent

internal object NotTextMimeFilter : Function1<String?, Boolean> {

    override fun invoke(type: String?): Boolean {
        return type == null || type.startsWith("text/") == false
    }
}
