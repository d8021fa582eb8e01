/*
 * Dialog button handler that simply closes the dialog, ignoring which button fired.
 */
package com.callaza

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
