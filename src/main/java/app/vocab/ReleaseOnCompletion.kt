/*
 * Shared, stateless player listener that frees a MediaPlayer once playback finishes.
 */
package app.vocab

import android.media.MediaPlayer

internal object ReleaseOnCompletion : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        player.release()
    }
}
