/*
 * Hides a floating action button while a RecyclerView scrolls one way and shows it again when it
 * scrolls back.
 */
package com.dradalio.base

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

fun RecyclerView.setAutoFabHind(btnFab: FloatingActionButton) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        // A dy of zero changes nothing, and the visibility checks avoid repeated hide or show
        // calls on every scroll event.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Hide the button while scrolling down, show it again when scrolling up
            if (dy > 0 && btnFab.visibility == View.VISIBLE) {
                btnFab.hide();
            } else if (dy < 0 && btnFab.visibility != View.VISIBLE) {
                btnFab.show();
            }

        }

    })
}
