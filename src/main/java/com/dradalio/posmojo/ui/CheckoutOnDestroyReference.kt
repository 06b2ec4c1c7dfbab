/*
 * A bound, mutable reference to the tts property of the given CheckoutActivity. get and set read
 * and write it through the receiver, while name, owner and signature describe a CheckoutActivity
 * property whose JVM getter returns TextToSpeech.
 */
package com.dradalio.posmojo.ui

import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CheckoutOnDestroyReference(receiver: CheckoutActivity) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (receiver as CheckoutActivity).tts
    }

    /**
     * The cast has no null check, so a null or non-TextToSpeech value throws instead of being
     * stored.
     */
    override fun set(value: Any?) {
        (receiver as CheckoutActivity).tts = value as TextToSpeech
    }

    override val name: String
        get() = "tts"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(CheckoutActivity::class.java)
    }

    override fun getSignature(): String {
        return "getTts()Landroid/speech/tts/TextToSpeech;"
    }
}
