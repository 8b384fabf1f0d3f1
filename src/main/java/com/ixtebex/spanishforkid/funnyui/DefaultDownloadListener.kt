package com.ixtebex.spanishforkid.funnyui

/**
 * It declares no members and is passed to C in startDownload.
 */
class DefaultDownloadListener internal constructor(): r2.b_2 {

}
