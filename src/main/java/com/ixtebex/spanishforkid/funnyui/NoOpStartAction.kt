package com.ixtebex.spanishforkid.funnyui

/**
 * This is an empty action passed to setOnStartOrResumeListener in startDownload, so nothing runs there.
 */
internal object NoOpStartAction: com.downloader.OnStartOrResumeListener {
    override fun onStartOrResume() {

    }

}
