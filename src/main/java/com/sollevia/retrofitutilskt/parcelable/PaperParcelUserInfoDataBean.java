package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import paperparcel.b.d;

/**
 * Layout of 21 fields: 14 strings, 3 ints (level, modifyUserId, userId) and 4 longs
 * (lastLoginTime, regTime, vipStartDate, vipEndDate), in exactly the order writeToParcel uses.
 */
final class PaperParcelUserInfoDataBean {
  static final Parcelable.Creator<UserInfoDataBean> CREATOR
      = new Parcelable.Creator<UserInfoDataBean>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public UserInfoDataBean createFromParcel(Parcel source) {
          String address = d.a.a(source);
          String area = d.a.a(source);
          String backupPhone = d.a.a(source);
          String city = d.a.a(source);
          String headImg = d.a.a(source);
          // A long takes 8 bytes in the parcel. Reading it with readInt would consume only 4 bytes
          // and misalign every later field.
          long lastLoginTime = source.readLong();
          int level = source.readInt();
          int modifyUserId = source.readInt();
          String name = d.a.a(source);
          String nickName = d.a.a(source);
          String openId = d.a.a(source);
          String password = d.a.a(source);
          String phone = d.a.a(source);
          String province = d.a.a(source);
          long regTime = source.readLong();
          String sex = d.a.a(source);
          String status = d.a.a(source);
          int userId = source.readInt();
          // vipStartDate and vipEndDate are both longs, so swapping these two reads would not
          // fail; it would silently exchange the values.
          long vipStartDate = source.readLong();
          long vipEndDate = source.readLong();
          String userToken = d.a.a(source);
          // The constructor arguments follow the read order.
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

  /**
   * Any field added here needs a read at the same position in createFromParcel.
   */
  static void writeToParcel(UserInfoDataBean value, Parcel parcel, int parcelableFlags) {
    d.a.a(value.getAddress(), parcel, parcelableFlags);
    d.a.a(value.getArea(), parcel, parcelableFlags);
    d.a.a(value.getBackupPhone(), parcel, parcelableFlags);
    d.a.a(value.getCity(), parcel, parcelableFlags);
    d.a.a(value.getHeadImg(), parcel, parcelableFlags);
    parcel.writeLong(value.getLastLoginTime());
    parcel.writeInt(value.getLevel());
    parcel.writeInt(value.getModifyUserId());
    d.a.a(value.getName(), parcel, parcelableFlags);
    d.a.a(value.getNickName(), parcel, parcelableFlags);
    d.a.a(value.getOpenId(), parcel, parcelableFlags);
    d.a.a(value.getPassword(), parcel, parcelableFlags);
    d.a.a(value.getPhone(), parcel, parcelableFlags);
    d.a.a(value.getProvince(), parcel, parcelableFlags);
    parcel.writeLong(value.getRegTime());
    d.a.a(value.getSex(), parcel, parcelableFlags);
    d.a.a(value.getStatus(), parcel, parcelableFlags);
    parcel.writeInt(value.getUserId());
    parcel.writeLong(value.getVipStartDate());
    parcel.writeLong(value.getVipEndDate());
    d.a.a(value.getUserToken(), parcel, parcelableFlags);
  }
}
