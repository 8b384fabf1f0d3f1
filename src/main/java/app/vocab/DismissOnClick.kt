/*
 * Shared, stateless dialog button listener that closes whichever dialog was clicked.
 */
package app.vocab

import android.content.DialogInterface

internal object DismissOnClick : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
