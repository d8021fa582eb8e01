/*
 * Tests MainFragment's map on MainActivity: the markers for nearby posts, a post's info window and
 * its link to DetailActivity, the own-location marker, and the my-location button. It also covers
 * marker removal on a status-change event, category filtering through five spinners, and behaviour
 * when locating fails. Marker state is read by reflection from the fragment's private markerList,
 * where each post marker's object is its CallaZaDataBean. Posts are created through api before
 * launch, and the tests wait for markers to appear. Filtering markers by author keeps posts from
 * other accounts out of the counts.
 */
package com.callaza

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.Marker
import com.callaza.fragment.MainFragment
import com.skydoves.powerspinner.PowerSpinnerView
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.parcelable.ChangeStatusInfo
import com.sollevia.retrofitutilskt.rxbus.RxBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainFragmentTest : AppTest() {
    private fun map(main: MainActivity): AMap = main.findViewById<TextureMapView>(R.id.map)!!.map

    /**
     * The tests treat the children of the TextureMapView as the drawn markers and info window,
     * read in child order.
     */
    private fun mapViews(main: MainActivity): List<View> = main.findViewById<TextureMapView>(R.id.map)!!.let { v -> (0 until v.childCount).map { v.getChildAt(it) } }

    /** The posts of [userId] among the markers MainFragment keeps, as (marker, bean). */
    @Suppress("UNCHECKED_CAST")
    private fun posts(main: MainActivity, userId: Int): List<Pair<Marker, CallaZaDataBean>> {
        val fragment = main.supportFragmentManager.fragments.first { it is MainFragment }
        // markerList is private, so it is read by reflection; the safe cast drops markers whose
        // object is not a CallaZaDataBean.
        val markers = MainFragment::class.java.getDeclaredField("markerList").apply { isAccessible = true }.get(fragment) as List<Marker>
        return markers.mapNotNull { m -> (m.`object` as? CallaZaDataBean)?.takeIf { it.author.userId == userId }?.let { m to it } }
    }

    /** Taps the view drawn with its bottom centre on [marker]'s screen point (a post marker's anchor). */
    private fun tap(main: MainActivity, marker: Marker) {
        // Converts the marker position to screen pixels, then picks the ImageView whose
        // bottom-centre point is nearest by x plus y distance; an 80×80 view at translation (100,
        // 200) has that point at (140, 280).
        val point = map(main).projection.toScreenLocation(marker.position)
        mapViews(main).filterIsInstance<ImageView>()
                .minByOrNull { Math.abs(it.translationX + it.width / 2f - point.x) + Math.abs(it.translationY + it.height - point.y) }!!.performClick()
    }

    private fun publish(token: String, parent: String, child: String, details: String) =
            api.publishInfo(null, token, "张三", "13900000000", details, null, "39.908992", "116.397777", parent, child).blockingFirst()

    private fun spinner(main: MainActivity, name: String): PowerSpinnerView {
        val layout = main.findViewById<LinearLayout>(R.id.layout_spinner)!!
        return (0 until layout.childCount).map { layout.getChildAt(it) as PowerSpinnerView }.first { it.hint == name }
    }

    @Test
    fun showsNearbyPostAndOpensItsDetail() {
        val user = signIn()
        publish(user.userToken, "2", "201", "家政保洁上门服务")
        // a post whose author has an avatar gets its marker once the avatar has loaded
        val withAvatar = signIn()
        // uploadPhotos(1) supplies the avatar, so this post's marker appears only after the avatar
        // loads, and both posts are awaited together.
        api.setUserInfo(withAvatar.userToken, uploadPhotos(1), "小李", "1").blockingFirst()
        publish(withAvatar.userToken, "2", "201", "有头像的帖子")
        val main = launch<MainActivity>().get()
        // Five spinner children means the category list has arrived.
        waitFor("categories") { main.findViewById<LinearLayout>(R.id.layout_spinner)!!.childCount == 5 }
        waitFor("markers") { posts(main, user.userId).size == 1 && posts(main, withAvatar.userId).size == 1 }
        assertEquals("有头像的帖子", posts(main, withAvatar.userId)[0].second.details)
        val (marker, bean) = posts(main, user.userId)[0]
        assertEquals("家政保洁上门服务", bean.details)

        tap(main, marker)
        // Tapping a post marker shows its info window, which the test finds as the map view's last
        // child.
        assertTrue(marker.isInfoWindowShown)
        val mapView = main.findViewById<TextureMapView>(R.id.map)!!
        val window = mapView.getChildAt(mapView.childCount - 1)
        assertEquals(user.nickName, window.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("家政保洁上门服务", window.findViewById<TextView>(R.id.tv_desc).text)
        // A click on the window starts DetailActivity with the post's bean under the
        // CallaZaDataBean extra.
        window.performClick()
        val intent = startedFrom(main)!!
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals(bean.id, intent.getParcelableExtra<CallaZaDataBean>("CallaZaDataBean")!!.id)

        // the own-location marker has no post: tapping it opens no window
        val shown = mapViews(main).size
        // The own-location marker is found by its drawable resource; an unchanged child count
        // means no info window was added.
        mapViews(main).first { it is ImageView && it.drawable?.let { d -> shadowOf(d).createdFromResId } == R.drawable.ic_location_me }.performClick()
        assertEquals(shown, mapViews(main).size)

        // my-location button centres the map on the saved position
        map(main).moveCamera(com.amap.api.maps.CameraUpdateFactory.changeLatLng(com.amap.api.maps.model.LatLng(39.95, 116.45)))
        main.findViewById<ImageView>(R.id.iv_action_loaction)!!.performClick()
        assertEquals(39.908692, map(main).cameraPosition.target.latitude, 1e-6)

        // a post taken offline leaves the map
        api.offBusinessInfo(user.userToken, bean.id.toString()).blockingFirst()
        RxBus.getInstance().post(ChangeStatusInfo(bean.id.toString()))
        waitFor("marker removed") { posts(main, user.userId).isEmpty() }
    }

    @Test
    fun pickingACategoryFiltersMarkers() {
        val user = signIn()
        publish(user.userToken, "2", "201", "家政保洁")
        publish(user.userToken, "3", "301", "餐饮美食")
        val main = launch<MainActivity>().get()
        waitFor("both markers") { posts(main, user.userId).size == 2 }
        waitFor("categories") { main.findViewById<LinearLayout>(R.id.layout_spinner)!!.childCount == 5 }

        // Spinners are found by their hint text.
        val life = spinner(main, "生活服务")
        // Index 0 under this spinner keeps only the post published with categories 2 and 201, and
        // the spinner then shows its text.
        life.selectItemByIndex(0)
        waitFor("filtered to 家政保洁") { posts(main, user.userId).map { it.second.details } == listOf("家政保洁") }
        assertEquals("家政保洁", life.text.toString())

        // Choosing the same item a second time must bring back both of this user's posts.
        life.selectItemByIndex(0) // the same item again clears the filter
        waitFor("all categories") { posts(main, user.userId).size == 2 }

        // Clicking a different spinner clears the first one's text; neither post belongs to it, so
        // no markers remain.
        spinner(main, "其他").performClick()
        waitFor("nothing in 其他") { posts(main, user.userId).isEmpty() }
        assertEquals("", life.text.toString())
    }

    @Test
    fun mapLoadsWithoutALocationFix() {
        // This property makes locating fail with code 12, as the toast below confirms; finally
        // clears it so other tests get a location.
        System.setProperty("callaza.loc.errorCode", "12")
        try {
            signIn()
            val main = launch<MainActivity>().get()
            waitFor("map laid out") { main.findViewById<TextureMapView>(R.id.map)!!.width > 0 }
            assertTrue(ShadowToast.showedToast("onLocationChanged 定位失败：12"))
            waitFor("categories") { main.findViewById<LinearLayout>(R.id.layout_spinner)!!.childCount == 5 }
            // Without a fix, the my-location button adds no view to the map.
            main.findViewById<ImageView>(R.id.iv_action_loaction)!!.performClick()
            assertTrue(mapViews(main).isEmpty())
            // picking a category before any fix selects it and loads nothing
            spinner(main, "生活服务").selectItemByIndex(0)
            spinner(main, "其他").performClick()
            assertEquals("", spinner(main, "生活服务").text.toString())
            assertTrue(mapViews(main).isEmpty())
        } finally {
            System.clearProperty("callaza.loc.errorCode")
        }
    }
}
