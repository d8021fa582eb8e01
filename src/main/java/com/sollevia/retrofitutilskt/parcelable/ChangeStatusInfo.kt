package com.sollevia.retrofitutilskt.parcelable

import android.os.Parcel
import android.os.Parcelable

/**
 * RxBus event: the publish info with this id changed state. Parcelled through
 * PaperParcelChangeStatusInfo.
 */
class ChangeStatusInfo(val infoId: String?) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        PaperParcelChangeStatusInfo.writeToParcel(this, dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChangeStatusInfo> = PaperParcelChangeStatusInfo.CREATOR
    }
}
