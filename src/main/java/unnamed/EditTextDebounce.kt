package unnamed

import android.widget.EditText

// Calls function with the text once it has stopped changing for 1000 ms
fun EditText.doOnTextChangedDebounce(function: (String)->Unit) {
    // The callback only forwards the finished text to function, unchanged.
    EditTextDebounce.create(this).watch(object : EditTextDebounce.DebounceCallback {
        override fun onFinished(result: String) {
            function(result)
        }
    }, 1000)
}
