package com.ixtebex.spanishforkid.funnyui

/**
 * Its onPause does nothing. It is passed to D in startDownload.
 */
internal object NoOpPauseAction: r2.d_2 {
    override fun onPause() {

    }
}
