/*
 * Parcels CommonResultInfo as the message and returnCode strings followed by the totalCount int.
 * The creator reads them back in that order to call the three-argument constructor.
 */
package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.internal.StaticAdapters;

final class PaperParcelCommonResultInfo {
  static final Parcelable.Creator<CommonResultInfo> CREATOR
      = new Parcelable.Creator<CommonResultInfo>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public CommonResultInfo createFromParcel(Parcel source) {
          String message = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String returnCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          // Read last because writeToParcel writes it last; moving it on only one side would shift
          // the values read around it.
          int totalCount = source.readInt();
          CommonResultInfo value = new CommonResultInfo(message,returnCode,totalCount);
          return value;
        }

        @Override
        public CommonResultInfo[] newArray(int size) {
          // Android calls this when unparcelling arrays of this type; entries stay null until
          // filled.
          return new CommonResultInfo[size];
        }
      };

  private PaperParcelCommonResultInfo() {
  }

  static void writeToParcel(CommonResultInfo value, Parcel parcel, int parcelableFlags) {
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getMessage(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getReturnCode(), parcel, parcelableFlags);
    parcel.writeInt(value.getTotalCount());
  }
}
