/*
 * Parcels ChangeStatusInfo as its single infoId string and rebuilds it from that string through
 * the constructor. newArray only allocates an empty array of the requested size.
 */
package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.internal.StaticAdapters;

final class PaperParcelChangeStatusInfo {
  static final Parcelable.Creator<ChangeStatusInfo> CREATOR
      = new Parcelable.Creator<ChangeStatusInfo>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public ChangeStatusInfo createFromParcel(Parcel source) {
          String infoId = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          ChangeStatusInfo value = new ChangeStatusInfo(infoId);
          return value;
        }

        @Override
        public ChangeStatusInfo[] newArray(int size) {
          return new ChangeStatusInfo[size];
        }
      };

  private PaperParcelChangeStatusInfo() {
  }

  static void writeToParcel(ChangeStatusInfo value, Parcel parcel, int parcelableFlags) {
    // The only value written, so the creator reads exactly one string back.
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getInfoId(), parcel, parcelableFlags);
  }
}
