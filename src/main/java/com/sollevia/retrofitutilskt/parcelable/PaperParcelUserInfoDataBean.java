/*
 * Parcels UserInfoDataBean as a fixed sequence of twenty-one values, strings through the string
 * adapter and numbers as raw longs and ints. It rebuilds the bean by reading that sequence back
 * and passing it to the constructor in the same order. A Parcel carries no field names, so the
 * reads in createFromParcel and the writes in writeToParcel must stay in lockstep. A single
 * swapped or dropped entry shifts every later value, and putting an int where a long was written
 * misaligns the stream by four bytes.
 */
package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.internal.StaticAdapters;

final class PaperParcelUserInfoDataBean {
  static final Parcelable.Creator<UserInfoDataBean> CREATOR
      = new Parcelable.Creator<UserInfoDataBean>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public UserInfoDataBean createFromParcel(Parcel source) {
          // The first five values are all strings, matching the first five writes below.
          String address = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String area = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String backupPhone = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String city = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String headImg = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          // The time and date fields are longs; reading one with readInt would consume only half
          // of its eight bytes.
          long lastLoginTime = source.readLong();
          int level = source.readInt();
          int modifyUserId = source.readInt();
          String name = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String nickName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String openId = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String password = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String phone = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String province = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          long regTime = source.readLong();
          String sex = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          String status = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          int userId = source.readInt();
          long vipStartDate = source.readLong();
          long vipEndDate = source.readLong();
          String userToken = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          // The constructor's argument order matches the read order field for field.
          UserInfoDataBean value = new UserInfoDataBean(address,area,backupPhone,city,headImg,lastLoginTime,level,modifyUserId,name,nickName,openId,password,phone,province,regTime,sex,status,userId,vipStartDate,vipEndDate,userToken);
          return value;
        }

        @Override
        public UserInfoDataBean[] newArray(int size) {
          return new UserInfoDataBean[size];
        }
      };

  private PaperParcelUserInfoDataBean() {
  }

  static void writeToParcel(UserInfoDataBean value, Parcel parcel, int parcelableFlags) {
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getAddress(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getArea(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getBackupPhone(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getCity(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getHeadImg(), parcel, parcelableFlags);
    // lastLoginTime, regTime, vipStartDate and vipEndDate are the four long slots; level,
    // modifyUserId and userId are the three ints; the other fourteen are strings.
    parcel.writeLong(value.getLastLoginTime());
    parcel.writeInt(value.getLevel());
    parcel.writeInt(value.getModifyUserId());
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getName(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getNickName(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getOpenId(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getPassword(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getPhone(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getProvince(), parcel, parcelableFlags);
    parcel.writeLong(value.getRegTime());
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getSex(), parcel, parcelableFlags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getStatus(), parcel, parcelableFlags);
    parcel.writeInt(value.getUserId());
    parcel.writeLong(value.getVipStartDate());
    parcel.writeLong(value.getVipEndDate());
    // userToken closes the sequence, so a field added after it must also be read after userToken
    // in the creator.
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getUserToken(), parcel, parcelableFlags);
  }
}
