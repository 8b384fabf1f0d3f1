/*
 * Animator listener whose four callbacks all have empty bodies, so attaching it leaves an
 * animation's behaviour unchanged.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator

class ScaleDownAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
