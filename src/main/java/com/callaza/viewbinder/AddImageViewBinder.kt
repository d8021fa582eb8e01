/*
 * Binds the cell that adds a photo to the image grid; it has no content to fill in and only
 * reports taps through the click callback with code 0.
 */
package com.callaza.viewbinder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callaza.R
import com.sollevia.retrofitutilskt.parcelable.AddImageIconInfo
import me.drakeet.multitype.ItemViewBinder

/**
 * The "add photo" cell of the grid; a tap calls click(0, item, position).
 */
class AddImageViewBinder(
        private val click: (index: Int, item: AddImageIconInfo, adapterPosition: Int) -> Unit
) : ItemViewBinder<AddImageIconInfo, AddImageViewBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.binder_add_image, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, item: AddImageIconInfo) {
        // The position is read when the cell is tapped, not when it is bound, so it stays current
        // after items are added or removed before it.
        holder.itemView.setOnClickListener { click(0, item, holder.adapterPosition) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
