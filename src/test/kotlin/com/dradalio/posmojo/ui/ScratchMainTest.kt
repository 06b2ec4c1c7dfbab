package com.dradalio.posmojo.ui

import com.dradalio.posmojo.Shop
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchMainTest {
    @Test
    fun mainStarts() {
        Shop.reset()
        val main = Shop.start<MainActivity>(Shop.open())
        Shop.until { main.get().findViewById<android.view.View>(com.dradalio.posmojo.R.id.btn_check_out) != null }
        repeat(20) { Shop.idle(); Thread.sleep(20) }
        println("TITLE=" + main.get().title + " " + main.get().supportActionBar?.title)
    }
}
