package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator

class RepeatingAnimatorListener internal constructor() : Animator.AnimatorListener {

    override fun onAnimationCancel(animation: Animator) {
    }

    /**
     * Restarts on every end, so the animation loops until cancelled. Cancelling does not restart
     * it.
     */
    override fun onAnimationEnd(animation: Animator) {
        try {
            animation.start()
        } catch (ignored: Exception) {
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
