/*
 * Serves a fixed list of fragment pages to a view pager, with each page's fragment and title taken
 * by index. When the pager is a DisableScrollViewPager and the primary page changes, the new
 * page's fragment view is passed to setMeasureView.
 */
package com.callaza.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.sollevia.retrofitutilskt.parcelable.FragmentPagerInfo
import com.callaza.widget.DisableScrollViewPager

class BasePagerAdapter(fm: FragmentManager, mFragmentPagerInfo: ArrayList<FragmentPagerInfo>) : FragmentPagerAdapter(fm) {
    private val pagerInfos: ArrayList<FragmentPagerInfo> = mFragmentPagerInfo
    private var currentPosition = -1

    override fun getCount(): Int {
        return pagerInfos.size
    }

    override fun getItem(position: Int): Fragment {
        return pagerInfos[position].fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return pagerInfos[position].title
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (position != currentPosition) {
            val fragment = obj as Fragment
            if (container is DisableScrollViewPager) {
                val view = fragment.view
                if (view != null) {
                    // The position is saved only once the fragment has a view. A page whose view
                    // is still null is therefore tried again on the next setPrimaryItem call
                    // instead of being skipped.
                    currentPosition = position
                    container.setMeasureView(view)
                }
            }
        }
    }

}
