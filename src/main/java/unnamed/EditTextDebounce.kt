/*
 * Debounces edits to an EditText: each text change cancels the pending callback and schedules a
 * new one on the main looper, so the callback fires only once typing pauses for the given delay.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

// Calls function with the text once it has stopped changing for 1000 ms
fun EditText.doOnTextChangedDebounce(function: (String)->Unit) {
    EditTextDebounce.create(this).watch(object : EditTextDebounce.DebounceCallback {
        override fun onFinished(result: String) {
            function(result)
        }
    }, 1000)
}

class EditTextDebounce private constructor(private val editText: EditText) {

    interface DebounceCallback {
        fun onFinished(result: String)
    }

    private val handler = Handler(Looper.getMainLooper())

    fun watch(callback: DebounceCallback, delayMillis: Long) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Clearing every pending message on this handler restarts the wait; for example,
                // edits at 0 and 600 ms with a 1000 ms delay yield one callback at 1600 ms.
                handler.removeCallbacksAndMessages(null)
                val text = s?.toString() ?: ""
                handler.postDelayed({ callback.onFinished(text) }, delayMillis)
            }
        })
    }

    companion object {
        fun create(editText: EditText) = EditTextDebounce(editText)
    }
}
