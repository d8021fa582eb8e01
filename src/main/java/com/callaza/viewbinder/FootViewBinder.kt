/*
 * Registers the footer row type with the multitype adapter: a FootViewInfo item carries no data,
 * so the row is only the inflated layout.
 */
package com.callaza.viewbinder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sollevia.retrofitutilskt.parcelable.FootViewInfo
import com.callaza.R
import me.drakeet.multitype.ItemViewBinder

/**
 * 分页列表底部的"加载更多"行。
 */
class FootViewBinder : ItemViewBinder<FootViewInfo, FootViewBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.binder_foot_view, parent, false))
    }

    /**
     * FootViewInfo has no fields, so there is nothing per item to set.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: FootViewInfo) {
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
