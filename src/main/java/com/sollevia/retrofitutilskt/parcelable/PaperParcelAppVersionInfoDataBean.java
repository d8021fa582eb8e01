/*
 * Parcels AppVersionInfoDataBean as an int id followed by five strings (url, version, versionDesc,
 * isUpdate and versionName), and rebuilds it by reading them in that same order. Adding or
 * reordering a field means changing both the creator and writeToParcel the same way; otherwise
 * every later read lands on the wrong bytes.
 */
package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.internal.StaticAdapters;

final class PaperParcelAppVersionInfoDataBean {
  static final Parcelable.Creator<AppVersionInfoDataBean> CREATOR
      = new Parcelable.Creator<AppVersionInfoDataBean>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public AppVersionInfoDataBean createFromParcel(Parcel source) {
          // A primitive int read straight from the Parcel rather than through an adapter, matching
          // the writeInt that opens writeToParcel.
          int id = source.readInt();
          String url = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String version = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String versionDesc = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String isUpdate = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String versionName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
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
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getUrl(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getVersion(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getVersionDesc(), parcel, parcelableFlags);
    // isUpdate yields a String here and is written as one, in the fourth string slot, where the
    // creator reads it back.
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.isUpdate(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getVersionName(), parcel, parcelableFlags);
  }
}
