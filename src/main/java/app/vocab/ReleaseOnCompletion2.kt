package app.vocab

import android.media.MediaPlayer

/**
 * Shared stateless listener; releases the player when playback completes, so it cannot be reused.
 */
internal object ReleaseOnCompletion2 : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        player.release()
    }
}
