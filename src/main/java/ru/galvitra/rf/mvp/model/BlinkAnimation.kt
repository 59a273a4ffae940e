/*
 * Alpha animation that pulses a view between two opacities, half a second each way, repeating
 * endlessly in reverse.
 */
package ru.galvitra.rf.mvp.model

import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class BlinkAnimation(fromAlpha: Float = 0.2F, toAlpha: Float = 1F): AlphaAnimation(fromAlpha, toAlpha)  {
    init {
        duration = 500
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
        fillAfter = true
    }
}
