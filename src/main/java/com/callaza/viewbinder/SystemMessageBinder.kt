/*
 * Binds a system message into a list row: it sets the title text, an unread dot and a click
 * callback that hands back the whole bean.
 */
package com.callaza.viewbinder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollevia.retrofitutilskt.parcelable.SystemMessageInfoDataBean
import com.callaza.R
import me.drakeet.multitype.ItemViewBinder

/**
 * 系统消息行：标题，未读（isRead 不大于 0）时显示红点；点击整行回调 itemClick。
 */
class SystemMessageBinder(
        private val itemClick: (data: SystemMessageInfoDataBean) -> Unit
) : ItemViewBinder<SystemMessageInfoDataBean, SystemMessageBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.binder_system_message, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SystemMessageInfoDataBean) {
        holder.tvTitle.text = item.title
        // An isRead of 0 or below counts as unread: 0 shows the dot and 1 hides it. GONE, not
        // INVISIBLE, so the hidden dot takes no space.
        holder.viewUnread.visibility = if (item.isRead <= 0) View.VISIBLE else View.GONE
        // Set again on each bind, so a recycled row reports the message it now shows.
        holder.itemView.setOnClickListener { itemClick(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById<TextView>(R.id.tv_message_title)
        val viewUnread: View = view.findViewById<View>(R.id.view_unread)
    }
}
