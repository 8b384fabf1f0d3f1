package com.ixtebex.spanishforkid.funnyui

/**
 * Its onPause does nothing. It is passed to D in startDownload.
 */
internal object NoOpPauseAction: com.downloader.OnPauseListener {
    override fun onPause() {

    }
}
