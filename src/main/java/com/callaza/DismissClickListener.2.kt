package com.callaza

import android.content.DialogInterface

/**
 * Stateless, so a single instance serves every dialog; it only closes the dialog.
 */
internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
