/*
 * Builds custom info windows for map markers. getInfoWindow inflates a fresh layout for each
 * marker, and renderInfoWindow fills it from the CallaZaDataBean stored as the marker's object.
 * The author's avatar is always shown, and a label image appears only for VIP authors. The title
 * and description come from different fields depending on proParentCategory. getInfoContents
 * returns null, so the whole window comes from getInfoWindow.
 */
package com.callaza.adapter

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import io.rong.imkit.CImageView
import io.rong.imkit.R

class MapInfoWindowAdapter(private val activity: Activity) : AMap.InfoWindowAdapter {
    private val tag = MapInfoWindowAdapter::class.java.simpleName

    fun renderInfoWindow(mRootView: View, marker: Marker) {
        // Each marker's object must be a CallaZaDataBean, or this cast throws.
        val mCallaZaDataBean = marker.`object` as CallaZaDataBean
        Log.i(tag, "--- render ---" + mCallaZaDataBean.author.nickName)
        val tvTitle = mRootView.findViewById<View>(R.id.tv_title) as TextView
        val tvDesc = mRootView.findViewById<View>(com.callaza.R.id.tv_desc) as TextView
        val ivAvatar = mRootView.findViewById<View>(com.callaza.R.id.iv_avatar) as CImageView
        val ivUserLable = mRootView.findViewById<View>(com.callaza.R.id.iv_user_lable) as ImageView
        // A null isVip throws here. Any value above zero shows the label: 1 shows it, 0 hides it.
        val isVip = mCallaZaDataBean.author.isVip!!.toInt()
        ivUserLable.setVisibility(if (isVip > 0) View.VISIBLE else View.GONE)
        ivAvatar.setAvatar(Uri.parse(mCallaZaDataBean.author.headImg))

        // Categories 2, 3 and 12 show the author's nickname and the details text; 4 and all other
        // categories build a title from the bean's own fields.
        when (mCallaZaDataBean.proParentCategory) {
            "2", "3", "12" -> {
                tvTitle.text = mCallaZaDataBean.author.nickName
                tvDesc.text = mCallaZaDataBean.details
            }
            "4" -> {
                val title = StringBuilder()
                title.append(mCallaZaDataBean.name).append(" , ")
                // A sex of 0 gives 男 and any other value gives 女; a null sex throws. Example: name
                // "N", sex 1, age 30, certificate "A" yields "N , 女 , 30岁  ,A". With no
                // certificate, the title ends after "岁 ".
                title.append(if (mCallaZaDataBean.sex!!.toInt() == 0) "男" else "女")
                        .append(" , ").append(mCallaZaDataBean.age).append("岁 ")
                title.append(if (mCallaZaDataBean.skillCertificate.isNullOrEmpty()) "" else " ," + mCallaZaDataBean.skillCertificate)
                tvTitle.text = title.toString()
                tvDesc.text = mCallaZaDataBean.requirements.toString()
            }
            else -> {
                // This branch uses the bean's nickName rather than its name and never adds the
                // certificate, so sex 0 and age 25 give "<nickName> , 男 , 25岁".
                val title = StringBuilder()
                title.append(mCallaZaDataBean.nickName).append(" , ")
                title.append(if (mCallaZaDataBean.sex!!.toInt() == 0) "男" else "女")
                        .append(" , ").append(mCallaZaDataBean.age).append('岁')
                tvTitle.text = title.toString()
                tvDesc.text = mCallaZaDataBean.requirements.toString()
            }
        }
    }

    override fun getInfoWindow(marker: Marker?): View {
        // The layout is inflated with no parent on every call, so no view is reused between
        // markers.
        val infoWindow = activity.layoutInflater.inflate(com.callaza.R.layout.layout_map_info_window3, null)
        // A null marker from the map throws here.
        renderInfoWindow(infoWindow, marker!!)
        return infoWindow
    }

    override fun getInfoContents(marker: Marker?): View? {
        return null
    }
}
