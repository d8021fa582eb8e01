package com.sollevia.retrofitutilskt.parcelable

import androidx.fragment.app.Fragment

/**
 * One page of a pager: its title, position and fragment.
 */
class FragmentPagerInfo(val title: String,
                        val position: Int,
                        val fragment: Fragment)
