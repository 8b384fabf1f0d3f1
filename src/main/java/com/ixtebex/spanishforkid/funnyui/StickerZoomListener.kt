/*
 * Starts the reveal when the animation it listens to ends. It stores a word-done sound on the
 * form's shared player and swaps the slot's gift box to its opened picture. It then zooms the
 * sticker in over 800 ms, using a BonusPointsListener that receives this object and so reads the
 * same form and index.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.media.MediaPlayer
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.spanishforkid.R
import app.vocab.loadImageButton
import app.vocab.preparePlayer

/**
 * First step of a reveal chain for slot index: sticker zoom, then BonusPointsListener, then
 * ContinueRevealListener. index must be valid in awardGiftBoxes, awardStickers and awardBonusPoints.
 */
class StickerZoomListener(val form: ABCScenesForm, val index: Int) :
    Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        form.player = MediaPlayer.create(form, R.raw.worddone)
        preparePlayer(form.player)


        loadImageButton(form, form.awardGiftBoxes[index], form.giftBoxOpenedDrawable(index), 170, 170)

        val ZoomInUpStickerAnimationComposer =
            YoYo.with(Techniques.ZoomInUp)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(
                    AccelerateDecelerateInterpolator()
                )
                .duration(800)
                .delay(0)
                .repeat(0)
        ZoomInUpStickerAnimationComposer
            .withListener(BonusPointsListener(this))
            .playOn(form.awardStickers[index])
        // The sticker is made visible straight after the zoom starts; BonusPointsListener sets it
        // visible again when the animation begins.
        form.awardStickers[index].visibility = View.VISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
