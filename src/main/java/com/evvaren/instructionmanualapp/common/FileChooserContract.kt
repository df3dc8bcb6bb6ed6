/*
 * Opens the system content picker (ACTION_GET_CONTENT, openable category, given MIME type) and
 * hands the picked Uri to a per-launch callback. createIntent stores the callback from InputParam
 * on the contract instance. The launcher's result lambda invokes that callback once and then
 * clears it. Each registerForActivityResult overload creates its own contract, so launchers do not
 * share callbacks. Launching again before a result arrives replaces the pending callback.
 */
package com.evvaren.instructionmanualapp.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class FileChooserContract : ActivityResultContract<FileChooserContract.InputParam, Uri?>() {
    @Suppress("unused")
    enum class MimeType(val value: String) {
        ALL("*"),
        IMAGE("image/*");
    }

    private var callback: ((Uri?) -> Unit)? = null

    override fun createIntent(context: Context, input: InputParam): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = input.mimeType.value
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The callback is stored here because the registered result lambda receives only the Uri,
        // not the input.
        callback = input.callback
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        // Cancellation or missing data yields null, and the callback is still invoked with null.
        return if (resultCode == Activity.RESULT_OK && intent != null) {
            intent.data
        } else null
    }

    class InputParam(val mimeType: MimeType, val callback: (Uri?) -> Unit)

    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        fun registerForActivityResult(fragment: Fragment): ActivityResultLauncher<InputParam> {
            val contract = FileChooserContract()
            return fragment.registerForActivityResult(contract) { result ->
                contract.callback?.invoke(result)
                // Clearing the callback after use stops a later result from reaching a stale
                // callback.
                contract.callback = null
            }
        }
        fun registerForActivityResult(activity: FragmentActivity): ActivityResultLauncher<InputParam> {
            val contract = FileChooserContract()
            return activity.registerForActivityResult(contract) { result ->
                contract.callback?.invoke(result)
                contract.callback = null
            }
        }
    }
}
