package com.ixtebex.spanishforkid.funnyui

/**
 * Its onCancel does nothing. It is passed to setOnCancelListener in startDownload.
 */
class DefaultDownloadListener internal constructor(): com.downloader.OnCancelListener {
    override fun onCancel() {
    }
}
