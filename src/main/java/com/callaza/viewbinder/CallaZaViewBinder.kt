/*
 * Binds one published info into a list row for the multitype adapter. onCreateViewHolder inflates
 * the row and ViewHolder looks up its three views once; onBindViewHolder then fills the avatar,
 * the nickname and a summary chosen by category. It also sets a click listener that reports type
 * 1, the item and the row's current adapter position.
 */
package com.callaza.viewbinder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.callaza.R
import com.callaza.application.ImageLoader
import me.drakeet.multitype.ItemViewBinder

/**
 * 信息行（我的足迹）：发布者头像、昵称和信息摘要；点击整行回调 itemClick(1, 数据, 位置)。
 */
class CallaZaViewBinder(
        private val itemClick: (type: Int, data: CallaZaDataBean, position: Int) -> Unit
) : ItemViewBinder<CallaZaDataBean, CallaZaViewBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.binder_callaza, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, item: CallaZaDataBean) {
        // ImageLoader shows the default portrait while the avatar loads and keeps it if the load
        // fails.
        ImageLoader.with(holder.itemView.context)
                .load(item.author.headImg)
                .placeholder(R.drawable.rc_default_portrait)
                .error(R.drawable.rc_default_portrait)
                .into(holder.ivAuthor)
        holder.tvName.text = item.author.nickName
        // 与详情页相同的分类：2、3、12 为详情，4 为求职，其余为交友
        holder.tvDesc.text = when (item.proParentCategory) {
            "2", "3", "12" -> item.details
            "4" -> item.requirements
            else -> item.selfIntroduction
        }
        // The position is read when the click happens, not at bind time, so it follows later
        // moves; RecyclerView gives NO_POSITION (-1) if the row is pending removal. The listener
        // is set again on each bind, so a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener { itemClick(1, item, holder.adapterPosition) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAuthor: ImageView = view.findViewById<ImageView>(R.id.iv_author)
        val tvName: TextView = view.findViewById<TextView>(R.id.tv_author_name)
        val tvDesc: TextView = view.findViewById<TextView>(R.id.tv_info_desc)
    }
}
