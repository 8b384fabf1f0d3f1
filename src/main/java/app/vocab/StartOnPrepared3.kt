package app.vocab

import android.media.MediaPlayer

/**
 * Shared stateless listener; starts the player immediately once preparation reports it is done.
 */
internal object StartOnPrepared3 : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        player.start()
    }
}
