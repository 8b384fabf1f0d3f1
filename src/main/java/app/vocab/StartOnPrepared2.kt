package app.vocab

import android.media.MediaPlayer

/**
 * Shared stateless listener; begins playback the moment the player signals it is prepared.
 */
internal object StartOnPrepared2 : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        player.start()
    }
}
