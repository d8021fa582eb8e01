/*
 * Supplies PowerSpinner's dropdown rows from a list of category children, one TextView per name. A
 * row tap goes through notifyItemSelected, which records the new index, tells the spinner view to
 * show that item's name and passes the previous and new positions to the listener. setSelectedItem
 * marks an item by name from outside, and onBindViewHolder bolds every row whose name matches it.
 */
package com.callaza.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callaza.R
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener
import com.skydoves.powerspinner.PowerSpinnerInterface
import com.skydoves.powerspinner.PowerSpinnerView
import com.sollevia.retrofitutilskt.parcelable.CategoryChildrenDataBean

/**
 * PowerSpinner 的分类下拉适配器：列出子分类名称，选中项加粗显示。
 */
class MySpinnerAdapter(powerSpinnerView: PowerSpinnerView) :
    RecyclerView.Adapter<MySpinnerAdapter.SpinnerViewHolder>(),
    PowerSpinnerInterface<CategoryChildrenDataBean> {

    /**
     * Starts from the spinner view's own selected index; -1 means nothing is selected.
     */
    override var index: Int = powerSpinnerView.selectedIndex
    override val spinnerView: PowerSpinnerView = powerSpinnerView
    override var onSpinnerItemSelectedListener: OnSpinnerItemSelectedListener<CategoryChildrenDataBean>? = null

    private val spinnerItems: MutableList<CategoryChildrenDataBean> = ArrayList()
    private var selectedItem: CategoryChildrenDataBean? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpinnerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_spinner, parent, false) as TextView
        val holder = SpinnerViewHolder(view)
        view.setOnClickListener {
            // The position is read when the row is tapped, because rows are reused; NO_POSITION
            // during a pending list update drops the tap.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                notifyItemSelected(position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: SpinnerViewHolder, position: Int) {
        val item = spinnerItems[position]
        holder.textView.text = item.name
        holder.textView.typeface = if (item.name == selectedItem?.name) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    override fun setItems(itemList: List<CategoryChildrenDataBean>) {
        spinnerItems.clear()
        spinnerItems.addAll(itemList)
        // A new list clears the index, since old positions no longer point at the same items.
        index = -1
        notifyDataSetChanged()
    }

    override fun notifyItemSelected(index: Int) {
        // -1 returns without telling the spinner view or the listener.
        if (index == -1) return
        val oldIndex = this.index
        this.index = index
        val item = spinnerItems[index]
        spinnerView.notifyItemSelected(index, item.name)
        // The old item is null when there was no previous selection or when the old index falls
        // outside the current list.
        onSpinnerItemSelectedListener?.onItemSelected(
            oldIndex, if (oldIndex != -1 && oldIndex < spinnerItems.size) spinnerItems[oldIndex] else null, index, item
        )
    }

    override fun getItemCount(): Int = spinnerItems.size

    fun getSpinnerItems(): List<CategoryChildrenDataBean> = spinnerItems

    /**
     * 标记选中的分类（按名称匹配），null 表示不选中任何一项。
     */
    fun setSelectedItem(item: CategoryChildrenDataBean?) {
        selectedItem = item
        // Matching is by name, so with duplicate names the first one wins; a name not in the list
        // gives -1.
        index = if (item == null) -1 else spinnerItems.indexOfFirst { it.name == item.name }
        notifyDataSetChanged()
    }

    class SpinnerViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
