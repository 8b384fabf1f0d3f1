package com.ixtebex.spanishforkid.funnyui

/**
 * Its onPause does nothing. It is passed to setOnPauseListener in startDownload.
 */
internal object NoOpPauseAction: com.downloader.OnPauseListener {
    override fun onPause() {

    }
}
