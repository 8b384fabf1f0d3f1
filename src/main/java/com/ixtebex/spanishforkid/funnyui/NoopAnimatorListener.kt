/*
 * Supplies an Animator.AnimatorListener whose four callbacks do nothing, for callers that must
 * pass some listener.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator

internal class NoopAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
