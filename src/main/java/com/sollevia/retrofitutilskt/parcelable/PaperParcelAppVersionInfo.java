/*
 * Provides the Parcel creator and writer for AppVersionInfo: the nested data bean goes through a
 * Parcelable adapter, followed by message and returnCode as strings. writeToParcel and
 * createFromParcel must keep the same field order, because a Parcel is read back sequentially and
 * carries no field names.
 */
package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.TypeAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;

final class PaperParcelAppVersionInfo {
  /**
   * Handles the nested bean through its own Parcelable implementation rather than field by field.
   */
  static final TypeAdapter<AppVersionInfoDataBean> dataAdapter = new ParcelableAdapter<AppVersionInfoDataBean>(null);

  static final Parcelable.Creator<AppVersionInfo> CREATOR
      = new Parcelable.Creator<AppVersionInfo>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public AppVersionInfo createFromParcel(Parcel source) {
          AppVersionInfoDataBean data = PaperParcelAppVersionInfo.dataAdapter.readFromParcel(source);
          String message = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String returnCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          AppVersionInfo value = new AppVersionInfo(data,message,returnCode);
          return value;
        }

        @Override
        public AppVersionInfo[] newArray(int size) {
          // Only allocates; every element starts as null.
          return new AppVersionInfo[size];
        }
      };

  private PaperParcelAppVersionInfo() {
  }

  static void writeToParcel(AppVersionInfo value, Parcel parcel, int parcelableFlags) {
    // Data must stay the first thing written because the creator reads it first.
    PaperParcelAppVersionInfo.dataAdapter.writeToParcel(value.getData(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getMessage(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getReturnCode(), parcel, parcelableFlags);
  }
}
