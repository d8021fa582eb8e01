package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.a_2;
import paperparcel.b.b_2;
import paperparcel.b.d;

/**
 * Parcel layout for AppVersionInfo: data, then message, then returnCode. createFromParcel must
 * read in exactly the order writeToParcel writes, so any change goes into both.
 */
final class PaperParcelAppVersionInfo {
  static final a_2<AppVersionInfoDataBean> dataAdapter = new b_2<AppVersionInfoDataBean>(null);

  static final Parcelable.Creator<AppVersionInfo> CREATOR
      = new Parcelable.Creator<AppVersionInfo>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public AppVersionInfo createFromParcel(Parcel source) {
          // The nested bean is read through dataAdapter first, matching the first write.
          AppVersionInfoDataBean data = PaperParcelAppVersionInfo.dataAdapter.a(source);
          String message = d.a.a(source);
          String returnCode = d.a.a(source);
          AppVersionInfo value = new AppVersionInfo(data,message,returnCode);
          return value;
        }

        @Override
        public AppVersionInfo[] newArray(int size) {
          return new AppVersionInfo[size];
        }
      };

  private PaperParcelAppVersionInfo() {
  }

  /**
   * The write order here defines the layout that createFromParcel reads back.
   */
  static void writeToParcel(AppVersionInfo value, Parcel parcel, int parcelableFlags) {
    PaperParcelAppVersionInfo.dataAdapter.a(value.getData(), parcel, parcelableFlags);
    d.a.a(value.getMessage(), parcel, parcelableFlags);
    d.a.a(value.getReturnCode(), parcel, parcelableFlags);
  }
}
