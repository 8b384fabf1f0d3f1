/*
 * Second step of the sticker reveal chain. When the sticker zoom starts, it makes the slot's
 * sticker visible. When the zoom ends, it drops the bonus-points view in and hands control to
 * ContinueRevealListener. It reaches the form and slot index only through the StickerZoomListener
 * it wraps.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class BonusPointsListener(val stickerListener: StickerZoomListener) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        stickerListener.form.awardStickers[stickerListener.index].visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        // The 500 ms bounce plays on the bonus-points view at the same index as the sticker.
        val ZoomInBonusPointsAnimationComposer =
            YoYo.with(Techniques.BounceInDown)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(
                    AccelerateDecelerateInterpolator()
                )
                .duration(500)
                .delay(0)
                .repeat(0)
        ZoomInBonusPointsAnimationComposer
            .withListener(ContinueRevealListener(this))
            .playOn(stickerListener.form.awardBonusPoints[stickerListener.index])
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
