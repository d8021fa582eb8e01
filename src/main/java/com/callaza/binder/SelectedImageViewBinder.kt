package com.callaza.binder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.callaza.R
import com.callaza.application.ImageLoader
import com.sollevia.retrofitutilskt.parcelable.SelectedImageInfo
import me.drakeet.multitype.ItemViewBinder

/**
 * One chosen photo in the grid. A tap on the photo calls click(1, item, position), a tap on its
 * delete mark calls click(2, item, position).
 */
class SelectedImageViewBinder(
        private val click: (index: Int, item: SelectedImageInfo, adapterPosition: Int) -> Unit
) : ItemViewBinder<SelectedImageInfo, SelectedImageViewBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.binder_selected_image, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SelectedImageInfo) {
        val imageView = holder.itemView.findViewById<ImageView>(R.id.iv_image)
        // A stored imageUrl is shown first; a local photo loads from originalFilePath.
        ImageLoader.with(holder.itemView.context)
                .load(if (item.imageUrl.isNullOrEmpty()) item.originalFilePath else item.imageUrl)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(imageView)
        imageView.setOnClickListener { click(1, item, holder.adapterPosition) }
        holder.itemView.findViewById<View>(R.id.iv_delete).setOnClickListener { click(2, item, holder.adapterPosition) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
