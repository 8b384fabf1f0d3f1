/*
 * Shared, stateless listener that starts playback as soon as the player is prepared.
 */
package app.vocab

import android.media.MediaPlayer

internal object StartOnPrepared : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        player.start()
    }
}
