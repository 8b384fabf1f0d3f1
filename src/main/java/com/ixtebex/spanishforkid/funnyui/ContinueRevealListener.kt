/*
 * Final step of the sticker reveal chain. As the bonus-points bounce starts, it makes that view
 * visible. When the bounce ends, it plays the congratulation sound, refreshes the form's score
 * label, shows the award pair for the slot and reveals the continue button.
 */
package com.ixtebex.spanishforkid.funnyui

import android.animation.Animator
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import com.ixtebex.spanishforkid.R
import app.vocab.preparePlayer

class ContinueRevealListener(private val bonusListener: BonusPointsListener) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        bonusListener.stickerListener.form.awardBonusPoints[bonusListener.stickerListener.index].visibility =
            View.VISIBLE

    }


    override fun onAnimationEnd(animation: Animator) {
        // Overwrites the player that the sticker step stored on the form.
        bonusListener.stickerListener.form.player = MediaPlayer.create(bonusListener.stickerListener.form, R.raw.congratulation)
        preparePlayer(bonusListener.stickerListener.form.player)
        bonusListener.stickerListener.form.updateScoreLabel()
        bonusListener.stickerListener.form.showAwardPair(
            bonusListener.stickerListener.index
        )
        val btn = bonusListener.stickerListener.form.findViewById<Button>(R.id.btnContinueReward)
        btn.visibility = View.VISIBLE
    }


    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
