package app.vocab

import android.media.MediaPlayer

/**
 * Shared stateless listener; releases the player at completion, so it cannot be reused afterwards.
 */
internal object ReleaseOnCompletion3 : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        player.release()
    }
}
