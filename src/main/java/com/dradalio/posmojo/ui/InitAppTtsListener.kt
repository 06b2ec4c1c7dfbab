/*
 * A single shared text-to-speech init listener that does nothing with the status.
 */
package com.dradalio.posmojo.ui

import android.speech.tts.TextToSpeech

internal object InitAppTtsListener: TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        // initialisation status is ignored
    }
}
