package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import paperparcel.b.a_2;
import paperparcel.b.d;
import paperparcel.b.e;

/**
 * Layout: children list, icon, id as an int, name, pId as an int. Reads and writes must keep this
 * order.
 */
final class PaperParcelCategoryInfoDataBean {
  static final paperparcel.a_2<CategoryChildrenDataBean> childAdapter = new paperparcel.b.b_2<CategoryChildrenDataBean>(null);

  /**
   * The list adapter wraps childAdapter, so each child is read back with the same adapter that
   * wrote it.
   */
  static final paperparcel.a_2<List<CategoryChildrenDataBean>> childrenAdapter = new a_2<>(childAdapter);

  static final Parcelable.Creator<CategoryInfoDataBean> CREATOR
      = new Parcelable.Creator<CategoryInfoDataBean>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public CategoryInfoDataBean createFromParcel(Parcel source) {
          // children come first. The ints id and pId sit between strings, so each int or string
          // read must stay in its position.
          List<CategoryChildrenDataBean> children = e.a(source, PaperParcelCategoryInfoDataBean.childrenAdapter);
          String icon = d.a.a(source);
          int id = source.readInt();
          String name = d.a.a(source);
          int pId = source.readInt();
          CategoryInfoDataBean value = new CategoryInfoDataBean(children,icon,id,name,pId);
          return value;
        }

        @Override
        public CategoryInfoDataBean[] newArray(int size) {
          return new CategoryInfoDataBean[size];
        }
      };

  private PaperParcelCategoryInfoDataBean() {
  }

  static void writeToParcel(CategoryInfoDataBean value, Parcel parcel, int parcelableFlags) {
    e.a(value.getChildren(), parcel, parcelableFlags, childrenAdapter);
    d.a.a(value.getIcon(), parcel, parcelableFlags);
    parcel.writeInt(value.getId());
    d.a.a(value.getName(), parcel, parcelableFlags);
    parcel.writeInt(value.getPId());
  }
}
