package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.b.d;

/**
 * Layout: id as an int, then url, version, versionDesc, isUpdate and versionName as strings.
 */
final class PaperParcelAppVersionInfoDataBean {
  static final Parcelable.Creator<AppVersionInfoDataBean> CREATOR
      = new Parcelable.Creator<AppVersionInfoDataBean>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public AppVersionInfoDataBean createFromParcel(Parcel source) {
          // id is read first with readInt to match writeInt. Reading it as a string would shift
          // every later field.
          int id = source.readInt();
          String url = d.a.a(source);
          String version = d.a.a(source);
          String versionDesc = d.a.a(source);
          String isUpdate = d.a.a(source);
          String versionName = d.a.a(source);
          AppVersionInfoDataBean value = new AppVersionInfoDataBean(id,url,version,versionDesc,isUpdate,versionName);
          return value;
        }

        @Override
        public AppVersionInfoDataBean[] newArray(int size) {
          return new AppVersionInfoDataBean[size];
        }
      };

  private PaperParcelAppVersionInfoDataBean() {
  }

  static void writeToParcel(AppVersionInfoDataBean value, Parcel parcel, int parcelableFlags) {
    parcel.writeInt(value.getId());
    d.a.a(value.getUrl(), parcel, parcelableFlags);
    d.a.a(value.getVersion(), parcel, parcelableFlags);
    d.a.a(value.getVersionDesc(), parcel, parcelableFlags);
    // isUpdate is a String, written the same way as the other strings.
    d.a.a(value.isUpdate(), parcel, parcelableFlags);
    d.a.a(value.getVersionName(), parcel, parcelableFlags);
  }
}
