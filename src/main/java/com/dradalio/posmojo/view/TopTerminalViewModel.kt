/*
 * Keeps a terminal total as text: setSummary stores an integer as a string, and totalText
 * re-derives its labelled form whenever that value changes.
 */
package com.dradalio.posmojo.view

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

class TopTerminalViewModel : ViewModel() {
    private val _total: MutableLiveData<String> = MutableLiveData<String>("0")
    val total: LiveData<String> = _total

    private val _totalText: MutableLiveData<String> = MutableLiveData("0฿")
    // Total with the currency word appended
    val totalText: LiveData<String> = Transformations.map(_total) {
        "$it บาท"
    }

    /**
     * Assigns value directly, so callers must be on the main thread.
     */
    fun setSummary(summaryText: Int) {
        _total.value = summaryText.toString()
    }
}
