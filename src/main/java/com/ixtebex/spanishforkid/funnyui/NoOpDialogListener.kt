/*
 * Dialog click listener that does nothing; it serves as the No button.
 */
package com.ixtebex.spanishforkid.funnyui

import android.content.DialogInterface

internal object NoOpDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }

}
