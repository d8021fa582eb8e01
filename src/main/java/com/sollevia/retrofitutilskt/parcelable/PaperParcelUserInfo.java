/*
 * Parcels UserInfo as its nested UserInfoDataBean, handled as a Parcelable through dataAdapter,
 * then message, returnCode and totalCount. It rebuilds the object by reading the same four values
 * in the same order. The layout matches AppVersionInfo's with one trailing int.
 */
package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.TypeAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;

final class PaperParcelUserInfo {
  /**
   * Static, so every parcel of this type reuses one adapter for the nested bean.
   */
  static final TypeAdapter<UserInfoDataBean> dataAdapter = new ParcelableAdapter<UserInfoDataBean>(null);

  static final Parcelable.Creator<UserInfo> CREATOR
      = new Parcelable.Creator<UserInfo>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public UserInfo createFromParcel(Parcel source) {
          UserInfoDataBean data = PaperParcelUserInfo.dataAdapter.readFromParcel(source);
          String message = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String returnCode = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          int totalCount = source.readInt();
          UserInfo value = new UserInfo(data,message,returnCode,totalCount);
          return value;
        }

        @Override
        public UserInfo[] newArray(int size) {
          return new UserInfo[size];
        }
      };

  private PaperParcelUserInfo() {
  }

  static void writeToParcel(UserInfo value, Parcel parcel, int parcelableFlags) {
    PaperParcelUserInfo.dataAdapter.writeToParcel(value.getData(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getMessage(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getReturnCode(), parcel, parcelableFlags);
    // Written last to match the creator, which reads totalCount after both strings.
    parcel.writeInt(value.getTotalCount());
  }
}
