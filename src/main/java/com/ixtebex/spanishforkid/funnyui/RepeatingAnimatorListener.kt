/*
 * Turns a one-shot animation into a loop by restarting the animator each time it ends. A cancel
 * sets a flag that blocks the restart triggered by the end callback that follows, and the next
 * start clears the flag.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator

class RepeatingAnimatorListener internal constructor() : Animator.AnimatorListener {
    // Set by a cancel, which the platform follows with an end callback.
    private var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        try {
            if (!cancelled) animation.start()
        } catch (ignored: Exception) {
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        cancelled = false
    }
}
