/*
 * Checks the debounce on EditText under Robolectric's paused main looper. Setting "12" 500 ms
 * after "1" restarts the wait, so nothing is reported 999 ms later. Only "12" is reported once the
 * full 1000 ms have passed.
 */
package unnamed

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EditTextDebounceTest {

    @Test
    fun reportsOnlyTheFinishedTextOnceTypingStops() {
        val edit = EditText(RuntimeEnvironment.getApplication())
        val seen = mutableListOf<String>()
        edit.doOnTextChangedDebounce { seen.add(it) }
        edit.setText("1")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        edit.setText("12")
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<String>(), seen)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(listOf("12"), seen)
    }
}
