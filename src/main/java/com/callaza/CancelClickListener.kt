/*
 * Dialog button handler that closes the dialog, whichever button was pressed.
 */
package com.callaza

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
