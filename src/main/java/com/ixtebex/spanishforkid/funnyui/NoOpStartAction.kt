package com.ixtebex.spanishforkid.funnyui

/**
 * This is an empty action passed to F in startDownload, so nothing runs there.
 */
internal object NoOpStartAction: r2.f_2 {
    override fun a() {

    }

}
