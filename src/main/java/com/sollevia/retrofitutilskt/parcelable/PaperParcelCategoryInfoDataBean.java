/*
 * Parcels CategoryInfoDataBean as the children list, then icon, id, name and pId, and reads them
 * back in the same order to rebuild the bean. The list goes through a ListAdapter built on a
 * Parcelable adapter for each child, so each child is written by its own Parcelable code.
 */
package com.sollevia.retrofitutilskt.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import paperparcel.internal.ListAdapter;
import paperparcel.internal.StaticAdapters;
import paperparcel.internal.Utils;

final class PaperParcelCategoryInfoDataBean {
  /**
   * Must be declared before childrenAdapter: static fields initialize in textual order, and
   * childrenAdapter would otherwise be handed a null element adapter.
   */
  static final paperparcel.TypeAdapter<CategoryChildrenDataBean> childAdapter = new paperparcel.internal.ParcelableAdapter<CategoryChildrenDataBean>(null);

  static final paperparcel.TypeAdapter<List<CategoryChildrenDataBean>> childrenAdapter = new ListAdapter<>(childAdapter);

  static final Parcelable.Creator<CategoryInfoDataBean> CREATOR
      = new Parcelable.Creator<CategoryInfoDataBean>() {
        @SuppressWarnings({
            "unchecked",
            "TryFinallyCanBeTryWithResources",
        })
        @Override
        public CategoryInfoDataBean createFromParcel(Parcel source) {
          // readNullable must stay paired with writeNullable in writeToParcel so both sides use
          // the same encoding for the list.
          List<CategoryChildrenDataBean> children = Utils.readNullable(source, PaperParcelCategoryInfoDataBean.childrenAdapter);
          String icon = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
          int id = source.readInt();
          String name = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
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
    Utils.writeNullable(value.getChildren(), parcel, parcelableFlags, childrenAdapter);
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getIcon(), parcel, parcelableFlags);
    parcel.writeInt(value.getId());
    StaticAdapters.STRING_ADAPTER.writeToParcel(value.getName(), parcel, parcelableFlags);
    parcel.writeInt(value.getPId());
  }
}
