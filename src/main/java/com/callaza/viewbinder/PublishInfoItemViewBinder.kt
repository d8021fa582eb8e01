/*
 * Binds a user's published-info entries into swipeable list rows for a MultiType adapter.
 * onBindViewHolder first registers the row's swipe layout with a shared ViewBinderHelper, keyed by
 * the item id, then calls bindNews. bindNews loads the author's avatar and fills the title and
 * description by proParentCategory. It then sets a status label and sends clicks to itemClick,
 * with code 1 for the main area and 2 for the menu.
 */
package com.callaza.viewbinder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.callaza.R
import com.callaza.application.ImageLoader
import com.callaza.common.TimeUtils
import com.callaza.ctx
import kotlinx.android.synthetic.main.binder_publish_info.view.*
import me.drakeet.multitype.ItemViewBinder

class PublishInfoItemViewBinder (
        private val itemClick: (type: Int, data: CallaZaDataBean, position: Int) -> Unit
) : ItemViewBinder<CallaZaDataBean, PublishInfoItemViewBinder.ViewHolder>() {

    /**
     * One helper serves every row this binder binds. Its key is the item id as a string, so items
     * with equal ids share one entry.
     */
    private val viewBinderHelper = ViewBinderHelper()

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // The row is inflated against the parent for layout params but not attached, since
        // RecyclerView adds it itself.
        val root = LayoutInflater.from(parent.ctx).inflate(R.layout.binder_publish_info, parent, false)
        return ViewHolder(root, itemClick)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: CallaZaDataBean) {
        viewBinderHelper.bind(holder.itemView.findViewById(R.id.swipe_layout), item.id.toString())
        holder.bindNews(item)
    }


    class ViewHolder(view: View,
                     private val itemClick: (type: Int, data: CallaZaDataBean, position: Int) -> Unit
    ) : RecyclerView.ViewHolder(view) {


        fun bindNews(mCallaZaDataBean: CallaZaDataBean) {
            // The signature is built from TimeUtils.now() at each bind. Whenever that value
            // differs, Glide sees a new cache key and does not reuse a cached image for the same
            // URL.
            val builder = ImageLoader.with(itemView.context)
                    .load(mCallaZaDataBean.author.headImg)
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.rc_default_portrait)
                    .error(R.drawable.rc_default_portrait)
                    .signature(com.bumptech.glide.signature.ObjectKey(TimeUtils.now()))
            builder.into(itemView.iv_avatar)

            when (mCallaZaDataBean.proParentCategory) {
                "2", "3", "12" -> {
                    // Unlike the map info window, these categories show the contacts field as the
                    // title rather than the author's nickname.
                    itemView.tv_title.text = mCallaZaDataBean.contacts
                    itemView.tv_desc.text = mCallaZaDataBean.details
                }
                "4" -> {
                    val title = StringBuilder()
                    title.append(mCallaZaDataBean.name).append(" , ")
                    // A null sex throws, as does a null age formatted through append only if the
                    // bean's type forbids it; the title layout matches the map info window for
                    // category 4.
                    title.append(if (mCallaZaDataBean.sex!!.toInt() == 0) "男" else "女")
                            .append(" , ").append(mCallaZaDataBean.age).append("岁 ")
                    val isEmpty = mCallaZaDataBean.skillCertificate.isNullOrEmpty()
                    title.append(if (isEmpty) "" else " ," + mCallaZaDataBean.skillCertificate)
                    itemView.tv_title.text = title.toString()
                    val desc = mCallaZaDataBean.requirements.toString()
                    itemView.tv_desc.text = desc
                }
                else -> {
                    val title = StringBuilder()
                    title.append(mCallaZaDataBean.nickName).append(" , ")
                    title.append(if (mCallaZaDataBean.sex!!.toInt() == 0) "男" else "女")
                            .append(" , ").append(mCallaZaDataBean.age).append('岁')
                    itemView.tv_title.text = title.toString()
                    val desc = mCallaZaDataBean.requirements.toString()
                    itemView.tv_desc.text = desc
                }
            }

            // Only codes 0 to 3 set a label. An empty status or any other code shows none, and a
            // non-numeric status throws.
            itemView.tv_status.text = ""
            // The label was cleared just above because holders are reused. Without that, a row
            // with no status would keep the previous item's label.
            val status = mCallaZaDataBean.status
            if (!status.isNullOrEmpty()) {
                when (status.toInt()) {
                    0 -> {
                        itemView.tv_status.text = "审核中"
                    }
                    1 -> {
                        itemView.tv_status.text = "发布中"
                    }
                    2 -> {
                        itemView.tv_status.text = "审核未通过"
                    }
                    3 -> {
                        itemView.tv_status.text = "待发布"
                    }
                }
            }

            // adapterPosition is read when the click happens, so it reflects moves since binding.
            // It can be RecyclerView.NO_POSITION (-1) while the row is being removed. The
            // listeners are replaced on each bind, so a recycled row reports its current item.
            itemView.item_main.setOnClickListener {
                itemClick(1, mCallaZaDataBean, adapterPosition)
            }
            itemView.item_menu.setOnClickListener {
                itemClick(2, mCallaZaDataBean, adapterPosition)
            }
        }

    }

}
