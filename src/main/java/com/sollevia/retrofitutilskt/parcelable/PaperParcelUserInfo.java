package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.a_2;
import paperparcel.b.b_2;
import paperparcel.b.d;

/**
 * Layout: data bean, message, returnCode, then totalCount as an int. Both methods must keep this
 * order.
 */
final class PaperParcelUserInfo {
  static final a_2<UserInfoDataBean> dataAdapter = new b_2<UserInfoDataBean>(null);

  static final Parcelable.Creator<UserInfo> CREATOR
      = new Parcelable.Creator<UserInfo>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public UserInfo createFromParcel(Parcel source) {
          // The nested bean is read first through dataAdapter, matching the first write.
          UserInfoDataBean data = PaperParcelUserInfo.dataAdapter.a(source);
          String message = d.a.a(source);
          String returnCode = d.a.a(source);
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
    PaperParcelUserInfo.dataAdapter.a(value.getData(), parcel, parcelableFlags);
    d.a.a(value.getMessage(), parcel, parcelableFlags);
    d.a.a(value.getReturnCode(), parcel, parcelableFlags);
    parcel.writeInt(value.getTotalCount());
  }
}
