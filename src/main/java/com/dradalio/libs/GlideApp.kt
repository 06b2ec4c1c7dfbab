package com.dradalio.libs

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Entry point the screens load images through; Glide does the work. Glide.with(Context) finds an
 * activity behind the context and ties the requests to its lifecycle.
 */
object GlideApp {
    fun with(context: Context): RequestManager = Glide.with(context)
}
