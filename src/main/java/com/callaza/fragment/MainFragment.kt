/*
 * Shows a map centred on the device position and puts markers on it for nearby items that the
 * server returns, filtered by one category picked from dropdowns built from server categories. The
 * map is set up in onActivityCreated. Enabling the location layer makes the map call activate,
 * which asks for one location fix. The first fix, in showLocationInfoMaker, creates the centre
 * marker and sets currentLatLng. Item loads come from getCallaZa, triggered by camera stops,
 * dropdown picks and bus events. Every load merges into markerList, and getOffsetLatLng spreads
 * markers that would overlap, using markerCoordinates and offsetType as shared state. resetState
 * clears that state whenever the filter changes.
 */
package com.callaza.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.Projection
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.sollevia.retrofitutilskt.NearbyApi
import com.sollevia.retrofitutilskt.exception.HttpResponseException
import com.sollevia.retrofitutilskt.observer.ResponseObserver
import com.sollevia.retrofitutilskt.parcelable.CategoryChildrenDataBean
import com.sollevia.retrofitutilskt.parcelable.CategoryInfo
import com.sollevia.retrofitutilskt.parcelable.CategoryInfoDataBean
import com.sollevia.retrofitutilskt.parcelable.ChangeStatusInfo
import com.sollevia.retrofitutilskt.parcelable.CallaZa
import com.sollevia.retrofitutilskt.parcelable.CallaZaDataBean
import com.sollevia.retrofitutilskt.rxbus.RxBus
import com.sollevia.retrofitutilskt.scheduler.MainSchedulers
import com.callaza.DetailActivity
import com.callaza.MainActivity
import com.callaza.R
import com.callaza.adapter.MapInfoWindowAdapter
import com.callaza.adapter.MySpinnerAdapter
import com.callaza.application.ImageLoader
import com.callaza.common.Constant
import com.callaza.common.TimeUtils
import com.callaza.toast
import com.callaza.widget.CenterMarkerView
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener
import com.skydoves.powerspinner.PowerSpinnerView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

/**
 * Acts as the map's LocationSource, so the map drives location through activate and deactivate. It
 * also receives the location client, map-loaded and geocode callbacks, and all of them write to
 * the same fields below.
 */
class MainFragment : LazyLoadFragment(), LocationSource, AMap.OnMapLoadedListener,
    AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {
    private lateinit var mapView: TextureMapView
    private lateinit var aMap: AMap
    /**
     * The last marker whose info window a tap opened. The map-click listener hides its window. It
     * is lateinit, so readers check isInitialized first.
     */
    lateinit var currentMarker: Marker
    /**
     * Set in activate and cleared in deactivate. onLocationChanged drops every fix while this is
     * null.
     */
    var mListener: LocationSource.OnLocationChangedListener? = null
    /**
     * Created lazily in activate. deactivate destroys it and sets it to null, so the next activate
     * builds a fresh client and option pair.
     */
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null
    /**
     * Cached on the first moveCameraToCenter call. Other code only tests it for null.
     */
    private var projection: Projection? = null
    lateinit var geocodeSearch: GeocodeSearch
    /**
     * The reference position for reloads triggered by events and dropdowns. It is set only by the
     * first showLocationInfoMaker call and by doMyLocation. Until then those reloads are skipped.
     */
    private var currentLatLng: LatLng? = null
    /**
     * The single active filter; null means all categories. Its id, as a string, is sent as
     * categoryId on every item load.
     */
    var selectedCategoryDataBean: CategoryChildrenDataBean? = null
    /**
     * Index from 0 to 4 of the next nudge direction in getOffsetLatLng. It wraps at 5 and is set
     * back to 0 by resetState.
     */
    private var offsetType: Int = 0
    private val TAG = MainFragment::class.java.simpleName

    /**
     * A Float number of degrees that is widened to Double when added to a coordinate. For
     * latitude, 8.5e-5 degrees × about 111 km per degree ≈ 9.4 m, which is more than the 4 m
     * collision radius in getOffsetLatLng.
     */
    private val COORDINATE_OFFSET =
        8.5e-5f// 位置偏移值
    /**
     * Positions already taken by item markers, stored after any offset so they match each marker's
     * position exactly. removeMarkersById removes entries and resetState clears the list.
     */
    private val markerCoordinates = arrayListOf<LatLng>()

    /**
     * The first call builds a client that makes one high-accuracy fix and delivers it to
     * onLocationChanged. Later calls reuse that client for another single fix and first raise
     * useMoveToLocationWithMapMode, so the resulting showLocationInfoMaker call animates the
     * camera instead of returning at once.
     */
    override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
        mListener = onLocationChangedListener
        if (null == locationClient) {
            locationClient = AMapLocationClient(requireActivity())
            locationOption = AMapLocationClientOption()
            //设置定位监听
            locationClient!!.setLocationListener(this)
            //设置为高精度定位模式
            locationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            //设置为单次定位
            locationOption!!.isOnceLocation = true
            //设置定位参数
            locationClient!!.setLocationOption(locationOption)
            //启动定位
            locationClient!!.startLocation()
        } else {
            // Consumed once by showLocationInfoMaker after the centre marker exists. The
            // first-call branch never sets it.
            useMoveToLocationWithMapMode = true
            locationClient!!.startLocation()
        }
    }

    /**
     * Tears the client down completely. A later activate therefore goes through the first-call
     * branch again and does not raise the animate flag.
     */
    override fun deactivate() {
        mListener = null
        if (locationClient != null) {
            locationClient!!.stopLocation()
            locationClient!!.onDestroy()
        }
        locationClient = null
    }

    /**
     * Locking the drawer closed blocks swipe gestures, while openDrawer and closeDrawer still
     * work. The classify layout therefore becomes the only way to toggle the end drawer. The
     * category request that builds the dropdown row runs here.
     */
    override fun onLazyLoad() {
        requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        requireView().findViewById<LinearLayout>(R.id.layout_classify)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                            .isDrawerOpen(GravityCompat.END)
                    ) {
                        requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                            .closeDrawer(GravityCompat.END)
                    } else {
                        requireView().findViewById<DrawerLayout>(R.id.drawer_layout)
                            .openDrawer(GravityCompat.END)
                    }
                }

            })
        getCategoryList(3)
    }

    /**
     * Removes only markers that carry a CallaZaDataBean. It then empties the reserved
     * coordinates and restarts the offset cycle, so the next batch is laid out from scratch.
     */
    fun resetState() {
        // Walks with an explicit iterator so that iterator.remove can drop entries during the
        // loop. Removing from the list inside a for-each loop would throw
        // ConcurrentModificationException.
        val iterator = markerList.iterator()
        while (iterator.hasNext()) {
            val marker = iterator.next()
            // marker.remove takes the marker off the map and iterator.remove takes it off the
            // list; both are needed. The location marker carries no object and is never in
            // markerList, so it stays.
            if (marker.`object` != null && marker.`object` is CallaZaDataBean) {
                marker.remove()
                iterator.remove()
            }
        }
        // offsetType is reset only when coordinates were actually held. With an empty list it
        // keeps its value.
        if (markerCoordinates != null && markerCoordinates.size > 0) {
            markerCoordinates.clear()
            offsetType = 0
        }
    }

    fun doMyLocation() {
        if (activity == null) {
            return
        }
        if (requireActivity().isFinishing()) {
            return
        }
        if (requireActivity().isDestroyed()) {
            return
        }
        if (!TextUtils.isEmpty((activity as MainActivity).latitude) && !TextUtils.isEmpty((activity as MainActivity).longitude)) {
            currentLatLng = LatLng(
                ((activity as MainActivity).latitude).toDouble(),
                ((activity as MainActivity).longitude).toDouble()
            )
        }

        if (currentLatLng != null) {
            aMap.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        currentLatLng,
                        17.0f,
                        0.0f,
                        30.0f
                    )
                )
            )
            showLocationInfoMaker(
                currentLatLng!!,
                (activity as MainActivity).address
            )
        }
    }

    /**
     * Stores position under the "position" key. onCreate calls requireArguments, which throws when
     * a fragment was created without arguments, so instances need arguments set like this.
     */
    fun newInstance(position: Int): MainFragment {
        val fragment = MainFragment()
        val args = Bundle()
        args.putInt("position", position)
        fragment.arguments = args
        return fragment
    }

    /**
     * Bus subscriptions are registered here, once per fragment instance, not each time a view is
     * created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireArguments().getInt("position")
        subscribeEvents()
    }

    @SuppressLint("CheckResult")
    fun subscribeEvents() {
        // String events choose among three cases. navigationEvent closes dropdowns.
        // publishSuccessEvent resets the filter to all, clears item markers and reloads.
        // auditResultsSuccessEvent reloads and keeps the filter and markers. The last two do
        // nothing while currentLatLng is null.
        RxBus.getInstance().subscribeOn(String::class.java, destroyDisposable(), object : Consumer<String> {
            override fun accept(type: String?) {
                if (type == Constant.navigationEvent) {
                    // -1 matches no spinner index, so the call only dismisses an open dropdown.
                    matchSpinnerDialogShow(-1)
                } else if (type == Constant.publishSuccessEvent) {
                    if (currentLatLng == null) {
                        return
                    }
                    selectedCategoryDataBean = null //发布成功，重置条件，默认选择全部
                    matchSpinnerItem(selectedCategoryDataBean)
                    // Clearing markers and reserved coordinates before the reload lets the fresh
                    // result be laid out from scratch.
                    resetState()
                    getCallaZa(selectedCategoryDataBean?.id?.toString(), currentLatLng!!.latitude.toString(), currentLatLng!!.longitude.toString())
                } else if (type == Constant.auditResultsSuccessEvent) {
                    if (currentLatLng == null) {
                        return
                    }
                    // The audit result keeps the current filter and markers; the merge in
                    // getCallaZa updates changed beans.
                    getCallaZa(selectedCategoryDataBean?.id?.toString(), currentLatLng!!.latitude.toString(), currentLatLng!!.longitude.toString())
                }
            }
        })

        // showInfoWindowMarker sets each item marker's title to its bean id, so infoId is matched
        // against marker titles. A null or empty infoId is ignored.
        RxBus.getInstance().subscribeOn(ChangeStatusInfo::class.java, destroyDisposable(), object : Consumer<ChangeStatusInfo> {
            override fun accept(changeStatusInfo: ChangeStatusInfo?) {
                if (changeStatusInfo != null) {
                    val id = changeStatusInfo.infoId
                    if (id != null && id.isNotEmpty()) {
                        removeMarkersById(id)
                    }
                }
            }
        })
    }

    /**
     * initMapView needs requireView, so map setup waits until the view exists. The saved state is
     * passed on to mapView.onCreate.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initMapView(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
            ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * TextureMapView needs the host's lifecycle passed to it. This method, onResume, onPause and
     * onSaveInstanceState each forward the matching call to mapView.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        Log.i(TAG, "--- isVisible ---" + isVisibleToUser)
    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
        result!!.geocodeAddressList
    }

    /**
     * Ignores fixes that arrive after deactivate. An errorCode of 0 means success. The label
     * prefers the AOI name, or else joins street and number with no separator: an empty AOI,
     * street "Main St" and number "12" give "Main St12". Any other error code shows a toast with
     * that code.
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation.errorCode == 0) {
                val curLatLng = LatLng(amapLocation.latitude, amapLocation.longitude)
                var address = ""
                if (amapLocation.aoiName != null && amapLocation.aoiName.isNotEmpty()) {
                    address = amapLocation.aoiName
                } else {
                    address = amapLocation.street + amapLocation.streetNum
                }
                showLocationInfoMaker(curLatLng, address)
            } else {
                requireActivity().toast("onLocationChanged 定位失败：${amapLocation.errorCode}")
            }
        }
    }

    /**
     * Pins the centre marker view to the screen point of the camera target once the map has
     * loaded. It is skipped when no fix has created that view yet.
     */
    override fun onMapLoaded() {
        val position = aMap.cameraPosition.target
        val center: Point = aMap.projection.toScreenLocation(position)
        if (::centerMarkerView.isInitialized) {
            centerMarkerView.setScreenPosition(center.x, center.y)
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    /**
     * 1000 is AMap's success code, and on success result must not be null. The address is the
     * title of the first POI, or else the name of the first road, or else the first AOI name; an
     * empty address clears the label. On failure the label is cleared, or a toast with the code is
     * shown when there is no centre marker.
     */
    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        //解析result获取地址描述信息
        if (rCode == 1000) {
            val regeocodeAddress = result!!.regeocodeAddress
            var address: String = ""
            if (regeocodeAddress.pois != null && regeocodeAddress.pois.size > 0) {
                address += regeocodeAddress.pois.get(0).title
            } else if (regeocodeAddress.roads != null && regeocodeAddress.roads.size > 0) {
                address += regeocodeAddress.roads.get(0).name
            } else if (regeocodeAddress.aois != null && regeocodeAddress.aois.size > 0) {
                address += regeocodeAddress.aois.get(0).aoiName
            }

            if (::centerMarkerView.isInitialized) {
                if (address.length > 0) {
                    centerMarkerView.showAddress(address)
                } else {
                    centerMarkerView.clearAddress()
                }
            }
        } else {
            if (::centerMarkerView.isInitialized) {
                centerMarkerView.clearAddress()
            } else {
                requireActivity().toast("onRegeocodeSearched 定位失败：$rCode")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Toggles the dropdown whose child index equals position. It assumes every child of
     * layout_spinner is a PowerSpinnerView, and it compares the index with the tags set in
     * getCategoryList. When it dismisses some other dropdown that is showing, the loop stops
     * there. With -1 the call only closes the first open dropdown it finds.
     */
    fun matchSpinnerDialogShow(position: Int) {
        val layoutSpinner = requireView().findViewById<LinearLayout>(R.id.layout_spinner)
        if (layoutSpinner.childCount == 0) {
            return
        }
        for (i in 0 until layoutSpinner.childCount) {
            val spinnerView = layoutSpinner.getChildAt(i) as PowerSpinnerView
            // The "其他" entry has no dropdown items, so it is toggled on its own through show/dismiss.
            if (spinnerView.hint.toString() == "其他" && i == position) {
                if (!spinnerView.isShowing) {
                    spinnerView.show()
                } else {
                    spinnerView.dismiss()
                }
            } else {
                if (i == position) {
                    if (spinnerView.isShowing) {
                        spinnerView.dismiss()
                    } else {
                        spinnerView.show()
                    }
                } else {
                    if (spinnerView.isShowing) {
                        spinnerView.dismiss()
                        break
                    }
                }
            }
        }
    }

    /**
     * 按选中的分类同步各下拉框的选中项，未匹配的下拉框清空
     */
    fun matchSpinnerItem(selectedCategoryDataBean: CategoryChildrenDataBean?) {
        // Returns when the dropdown row has not been built yet, for example before the category
        // request succeeds.
        val layoutSpinner = requireView().findViewById<LinearLayout>(R.id.layout_spinner)
        if (layoutSpinner.childCount == 0) {
            return
        }
        for (i in 0 until layoutSpinner.childCount) {
            val spinnerView = layoutSpinner.getChildAt(i) as PowerSpinnerView
            // The "其他" spinner has no adapter items to select, so it is only closed here.
            if (spinnerView.hint.toString() == "其他") {
                if (spinnerView.isShowing) {
                    spinnerView.dismiss()
                }
            } else {
                val spinnerAdapter =
                    spinnerView.getSpinnerAdapter<CategoryChildrenDataBean>() as MySpinnerAdapter
                var isMatched = false
                if (selectedCategoryDataBean != null) {
                    for (item in spinnerAdapter.getSpinnerItems()) {
                        // Matching is by name, not id, so a child name found in two spinners marks
                        // both. For example, if "A" is picked and spinner 2 has no "A", spinner 2
                        // loses its selection and its text.
                        if (item.name == selectedCategoryDataBean.name) {
                            isMatched = true
                            break
                        }
                    }
                }
                if (isMatched) {
                    spinnerAdapter.setSelectedItem(selectedCategoryDataBean)
                } else {
                    spinnerAdapter.setSelectedItem(null)
                    spinnerView.text = ""
                }
            }
        }
    }

    /**
     * Shared by every moveCameraToCenter call through myCancelCallback. Whether the animation
     * finishes or is cut short, the centre marker view ends at cameraTarget. A newer call
     * overwrites the target of an animation still running.
     */
    inner class CenterMarkerCallback : AMap.CancelableCallback {
        var cameraTarget: LatLng? = null

        override fun onCancel() {
            if (this@MainFragment::centerMarkerView.isInitialized && cameraTarget != null) {
                centerMarkerView.setPosition(cameraTarget!!)
            }
        }

        override fun onFinish() {
            if (this@MainFragment::centerMarkerView.isInitialized && cameraTarget != null) {
                centerMarkerView.setPosition(cameraTarget!!)
            }
        }
    }

    /**
     * First pins the centre marker view to the current screen point of its own position. It then
     * animates to mLatLng over 1000 ms, and the callback moves the view to the new target.
     */
    private fun moveCameraToCenter(mLatLng: LatLng) {
        if (projection == null) {
            projection = aMap.projection
        }
        if (::centerMarkerView.isInitialized && projection != null) {
            val markerPosition: LatLng = centerMarkerView.getPosition()
            val center: Point = aMap.projection.toScreenLocation(markerPosition)
            centerMarkerView.setScreenPosition(center.x, center.y)
        }
        myCancelCallback.cameraTarget = mLatLng
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(mLatLng), 1000, myCancelCallback)
    }

    private var myCancelCallback: CenterMarkerCallback = CenterMarkerCallback()
    /**
     * Raised in activate's reuse branch and cleared by the first showLocationInfoMaker call that
     * sees it.
     */
    private var useMoveToLocationWithMapMode = false
    /**
     * Created by the first showLocationInfoMaker call. Map callbacks can arrive before any fix, so
     * readers test isInitialized.
     */
    lateinit var centerMarkerView: CenterMarkerView

    /**
     * The aMap check makes map setup and listener registration run once per fragment instance. The
     * location button listener is set on every call. Calling setLocationSource before enabling the
     * location layer makes the map call activate, which starts the first fix.
     */
    fun initMapView(savedInstanceState: Bundle?) {
        mapView = requireView().findViewById(R.id.map)
        if (null != mapView && !this::aMap.isInitialized) {
            mapView.onCreate(savedInstanceState)
            aMap = mapView.map
            aMap.setLocationSource(this)// 设置定位监听
            aMap.uiSettings.isMyLocationButtonEnabled = false// 设置默认定位按钮是否显示
            aMap.uiSettings.isZoomControlsEnabled = false// 设置地图缩放按钮是否显示
            aMap.isMyLocationEnabled = true// 设置为true表示显示定位层并可触发定位
            aMap.setOnMapLoadedListener(this)

            aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(moveCamera: CameraPosition) {}
                // This is the main reload trigger. Each time the camera stops, open dropdowns
                // close and items load for the current filter around the camera centre, not around
                // currentLatLng.
                override fun onCameraChangeFinish(moveCamera: CameraPosition) {
                    matchSpinnerDialogShow(-1) //移动地图收缩其他选择框
                    getCallaZa(
                        selectedCategoryDataBean?.id?.toString(),
                        moveCamera.target.latitude.toString(), moveCamera.target.longitude.toString()
                    )
                }
            })
            geocodeSearch = GeocodeSearch(requireActivity())
            geocodeSearch.setOnGeocodeSearchListener(this)

            //自定义InfoWindow
            val infoWindowAdapter = MapInfoWindowAdapter(requireActivity())
            aMap.setInfoWindowAdapter(infoWindowAdapter)
            //监听infoWindow的点击
            aMap.setOnInfoWindowClickListener(object : AMap.OnInfoWindowClickListener {
                // Item markers carry a CallaZaDataBean and open DetailActivity with it under the
                // "CallaZaDataBean" key. The location marker has no object, so the nullable cast
                // gives null and nothing happens.
                override fun onInfoWindowClick(marker: Marker) {
                    val mCallaZaDataBean: CallaZaDataBean? =
                        marker.`object` as CallaZaDataBean?
                    if (mCallaZaDataBean != null) {
                        val intent: Intent =
                            Intent(requireActivity(), DetailActivity::class.java)
                        val bundle: Bundle = Bundle()
                        bundle.putParcelable(
                            "CallaZaDataBean",
                            mCallaZaDataBean
                        )
                        intent.putExtras(bundle)
                        requireActivity().startActivity(intent)
                    }
                }
            })
            aMap.setOnMarkerClickListener(object : AMap.OnMarkerClickListener {
                // Returning true consumes every tap, so the map's default marker handling never
                // runs. Markers without an object are ignored. A second tap on an open marker
                // hides its window. Otherwise the camera centres on the marker, which also fires
                // onCameraChangeFinish and reloads around that point.
                override fun onMarkerClick(marker: Marker?): Boolean {
                    if (marker!!.`object` == null) return true
                    Log.i(TAG, "--- onMarkerClick ---" + (marker.`object` as CallaZaDataBean).author.nickName)
                    if (marker.isInfoWindowShown) {
                        marker.hideInfoWindow()
                        return true
                    }
                    aMap.animateCamera(CameraUpdateFactory.newLatLng(marker.position))
                    currentMarker = marker
                    marker.showInfoWindow()
                    return true
                }
            })
            // A tap on empty map hides the window of the last tapped marker.
            aMap.setOnMapClickListener(object : AMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng?) {
                    if (this@MainFragment::currentMarker.isInitialized) {
                        if (currentMarker.isInfoWindowShown) {
                            currentMarker.hideInfoWindow()
                        }
                    }
                }
            })
        }

        // The location button re-centres through doMyLocation.
        requireView().findViewById<ImageView>(R.id.iv_action_loaction).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                doMyLocation()
            }

        })
    }

    /**
     * Returns early when the fragment is detached or the activity is destroyed or finishing. On a
     * 200 response it builds one spinner per category and appends it to layout_spinner. It never
     * clears the row first. Each spinner's tag is its index in categoryInfoList; it matches its
     * child index only if the row started empty.
     */
    fun getCategoryList(type: Int) {
        if (activity == null) {
            return
        }
        if (requireActivity().isDestroyed()) {
            return
        }
        if (requireActivity().isFinishing()) {
            return
        }
        NearbyApi.create(requireActivity())
            .getCategory(type)
            .compose(destroyDisposable())
            .compose(MainSchedulers.ioToMain())
            .doFinally(Action {
            })
            .subscribe(object : ResponseObserver<CategoryInfo>() {
                override fun onSuccess(categoryInfo: CategoryInfo) {
                    // returnCode is converted with toInt before the comparison, so only the
                    // numeric value 200 counts as success.
                    if (categoryInfo.returnCode.toInt() == 200) {
                        // do success
                        categoryInfoList = categoryInfo.data.toMutableList()
                        for (i in 0..categoryInfoList.size-1) {
                            val info = categoryInfoList[i]
                            val spinnerLayout = requireActivity().layoutInflater.inflate(
                                R.layout.layout_spinner,
                                requireView().findViewById<LinearLayout>(R.id.layout_spinner),
                                false)
                            val spinnerView = spinnerLayout.findViewById<PowerSpinnerView>(R.id.spinner_view)
                            spinnerView.tag = i
                            spinnerView.hint = info.name
                            if (info.name != "其他") { //"其他"不走下拉框
                                spinnerView.setSpinnerAdapter(MySpinnerAdapter(spinnerView))
                                // A null or empty children list leaves the adapter with no items.
                                if (info.children != null && info.children!!.isNotEmpty()) {
                                    spinnerView.setItems(info.children!!)
                                }
                                // Ties the spinner's popup to this fragment's lifecycle.
                                spinnerView.lifecycleOwner = this@MainFragment
                                spinnerView.setOnSpinnerItemSelectedListener(object :
                                    OnSpinnerItemSelectedListener<CategoryChildrenDataBean> {
                                    // Picking the child that is already the filter clears it; any
                                    // other child becomes the filter. For example, with filter id
                                    // 5, picking id 5 gives null (all) and picking id 7 gives item
                                    // 7. The row is then synced, item markers are cleared and a
                                    // reload runs.
                                    override fun onItemSelected(oldIndex: Int, oldItem: CategoryChildrenDataBean?, position: Int, item: CategoryChildrenDataBean) {
                                        Log.i(TAG, "--- position ---$position")
                                        Log.i(TAG, "--- item ---$item")
                                        /**
                                         * 如果再次选择（多选一）的分类则表示重置状态，反之，则赋值
                                         */
                                        var flag: Boolean = false
                                        if (selectedCategoryDataBean != null) {
                                            if (selectedCategoryDataBean!!.id == item.id) {
                                                selectedCategoryDataBean = null
                                                flag = true
                                            }
                                        }
                                        if (!flag) {
                                            selectedCategoryDataBean = item
                                        }
                                        matchSpinnerItem(selectedCategoryDataBean)
                                        resetState() //重置隐藏所有marker
                                        // Needs currentLatLng, which is set once the first
                                        // location fix or doMyLocation has run; skipped before.
                                        currentLatLng?.let { getCallaZa(
                                            selectedCategoryDataBean?.id?.toString(), it.latitude.toString(), it.longitude.toString()
                                        ) }
                                        spinnerView.dismiss()
                                    }
                                })
                            }
                            // For the "其他" spinner a click toggles that category itself as the
                            // filter, built as a CategoryChildrenDataBean with the category's id
                            // and name. For other spinners a click only toggles their dropdown
                            // through matchSpinnerDialogShow, which also closes another open one.
                            spinnerView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    Log.i(TAG, "--- spinnerview ---" + spinnerView.hint)
                                    if ((view as PowerSpinnerView).hint == "其他") {
                                        val info = categoryInfoList[view.tag as Int]
                                        /**
                                         * 如果再次选择（单选）的分类则表示重置状态，反之，则赋值
                                         */
                                        var flag: Boolean = false
                                        if (selectedCategoryDataBean != null) {
                                            if (selectedCategoryDataBean!!.id == info.id) {
                                                selectedCategoryDataBean = null
                                                flag = true
                                            }
                                        }
                                        if (!flag) {
                                            selectedCategoryDataBean = CategoryChildrenDataBean(
                                                info.id, info.name, 0)
                                        }
                                        matchSpinnerItem(selectedCategoryDataBean)
                                        resetState() //重置隐藏所有marker
                                        currentLatLng?.let { getCallaZa(
                                            selectedCategoryDataBean?.id?.toString(), it.latitude.toString(), it.longitude.toString()
                                        ) }
                                        // When the click cleared the filter, the method returns
                                        // before matchSpinnerDialogShow runs.
                                        if (selectedCategoryDataBean == null) {
                                            return
                                        }
                                    }
                                    matchSpinnerDialogShow(view.tag  as Int)
                                }
                            })
                            // A touch outside the popup closes it.
                            spinnerView.setOnSpinnerOutsideTouchListener { _, _ ->
                                Log.i(TAG, "--- motionEvent ---")
                                spinnerView.dismiss()
                            }
                            requireView().findViewById<LinearLayout>(R.id.layout_spinner).addView(spinnerLayout)
                        }
                    } else {
                        // do fail
                        requireActivity().toast(categoryInfo.message)
                    }
                }

                // Shows the exception message after the base observer has handled the failure.
                override fun onFailure(e: HttpResponseException) {
                    super.onFailure(e)
                    // do fail
                    requireActivity().toast(e.message.toString())
                }

            })

    }

    /**
     * Replaced on each successful category load and indexed by spinner tags.
     */
    private var categoryInfoList: MutableList<CategoryInfoDataBean> = mutableListOf()

    /**
     * The first call creates the centre marker view, jumps the camera to zoom 17, sets
     * currentLatLng and adds the "me" marker. That marker has no object, so click handlers and
     * resetState leave it alone, and its zIndex of 1000 is below the items' 1200. Later calls
     * never update currentLatLng. They animate only when the activate flag is raised, and
     * otherwise do nothing.
     */
    fun showLocationInfoMaker(mLatLng: LatLng, mAddress: String) {
        if (this::centerMarkerView.isInitialized) {
            if (centerMarkerView != null) {
                if (useMoveToLocationWithMapMode) {
                    useMoveToLocationWithMapMode = false
                    moveCameraToCenter(mLatLng)
                }
                return
            }
        }
        centerMarkerView = CenterMarkerView()
        centerMarkerView.addToMap(aMap, mLatLng)

        aMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    mLatLng,
                    17.0f,
                    0.0f,
                    30.0f
                )
            )
        )
        currentLatLng = mLatLng
        aMap.addMarker(
            MarkerOptions().position(currentLatLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_me))
                .displayLevel(2)
                .zIndex(1000.0f)
                .anchor(0.5f, 0.5f)
        )
    }

    /**
     * Only showInfoWindowMarker results are added here, and each carries a CallaZaDataBean as
     * its object. The casts below rely on this.
     */
    private var markerList: MutableList<Marker> = mutableListOf()

    /**
     * Removes every marker whose title equals id. It also frees the coordinate that marker
     * reserved, so a later marker can take the spot without an offset. offsetType keeps its value.
     * Titles are bean ids set in showInfoWindowMarker, and positions compare equal to the stored
     * offset coordinates.
     */
    fun removeMarkersById(id: String) {
        val iterator = markerList.iterator()
        while (iterator.hasNext()) {
            val marker = iterator.next()
            val title = marker.title
            if (title != null && title.isNotEmpty()) {
                if (marker.title == id) {
                    if (markerCoordinates != null && markerCoordinates.size > 0) {
                        val contains = markerCoordinates.contains(marker.position)
                        if (contains) {
                            markerCoordinates.remove(marker.position)
                        }
                    }
                    marker.remove()
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Builds the marker view from the info-window layout. The VIP badge is visible when isVip is
     * above 0, and isVip must not be null. The offset position is reserved before the image loads,
     * so the slot stays taken even when the load fails and no marker is added. Without a head
     * image the marker is added at once.
     */
    fun createMarker(mCallaZaDataBean: CallaZaDataBean) {
        Log.i(TAG, "--- add Marker ---" + mCallaZaDataBean.contacts)
        val rootView: View =
            LayoutInflater.from(requireActivity())
                .inflate(R.layout.layout_map_info_window2, null)
        val civAuthorTop: ImageView =
            rootView.findViewById<ImageView>(R.id.civ_author_top)
        val flLeftBottom: ImageView = rootView.findViewById<ImageView>(R.id.fl_left_bottom)
        flLeftBottom.visibility =
            if (mCallaZaDataBean.author.isVip!!.toInt() > 0) View.VISIBLE else View.GONE
        val markerLatLng: LatLng = getOffsetLatLng(
            LatLng(
                mCallaZaDataBean.latitude.toDouble(),
                mCallaZaDataBean.longitude.toDouble()
            )
        )
        if (mCallaZaDataBean.author.headImg == null || mCallaZaDataBean.author.headImg!!
                .isEmpty()
        ) {
            markerList.add(showInfoWindowMarker(rootView, mCallaZaDataBean, markerLatLng))
            return
        }
        // The ObjectKey built from the current time changes the cache key on every call, so each
        // avatar is fetched again instead of reused from Glide's cache. Returning true from both
        // callbacks stops Glide from delivering to a target, and preload supplies no view.
        ImageLoader.with(requireActivity())
            .load(mCallaZaDataBean.author.headImg)
            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.rc_default_portrait)
            .signature(com.bumptech.glide.signature.ObjectKey(TimeUtils.now()))
            .listener(object : RequestListener<Drawable?> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean,
                ): Boolean {
                    Log.i(TAG, "--- onResourceReady ---")
                    // The drawable must be in the layout before showInfoWindowMarker turns the
                    // view into a bitmap; a later change would not show on the marker.
                    civAuthorTop.setImageDrawable(resource)
                    markerList.add(showInfoWindowMarker(rootView, mCallaZaDataBean, markerLatLng))
                    return true
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean,
                ): Boolean {
                    Log.i(TAG, "--- onLoadFailed ---")
                    return true
                }


            }).preload()
    }

    /**
     * fromView turns the inflated layout into a fixed bitmap. The bottom-centre anchor puts the
     * bottom edge of the image at the position. The title (the bean id) is used by
     * removeMarkersById. The object is used by the merge in getCallaZa, by the click handlers and
     * by resetState.
     */
    fun showInfoWindowMarker(
        rootView: View, mCallaZaDataBean: CallaZaDataBean, newLatLng: LatLng,
    ): Marker {
        val desc: BitmapDescriptor = BitmapDescriptorFactory.fromView(rootView)
        val options: MarkerOptions = MarkerOptions().anchor(0.5f, 1.0f)
            .position(newLatLng)
            .title(mCallaZaDataBean.id.toString())
            .icon(desc).displayLevel(1)
            .zIndex(1200.0f)
        val mMarker: Marker = aMap.addMarker(options)
        mMarker.`object` = mCallaZaDataBean
        return mMarker
    }

    /**
     * Returns early when the fragment is detached or the activity is destroyed or finishing, and
     * otherwise calls beginLoading and sends the request. On a 200 response each returned bean is
     * merged: a bean equal to an existing marker's is skipped; a bean with the same id whose
     * category is contained in the old proParentCategory replaces that marker's object; any other
     * bean gets a new marker. Markers missing from the response stay on the map.
     */
    fun getCallaZa(categoryId: String?, mLatitude: String, mLongitude: String) {
        if (activity == null) {
            return
        }
        if (requireActivity().isDestroyed()) {
            return
        }
        if (requireActivity().isFinishing()) {
            return
        }
        beginLoading()

        NearbyApi.create(requireActivity())
            .getCallaZa(categoryId, mLatitude, mLongitude)
            .compose(destroyDisposable())
            .compose(MainSchedulers.ioToMain())
            .doFinally(Action {
            })
            .subscribe(object : ResponseObserver<CallaZa>() {
                override fun onSuccess(mCallaZa: CallaZa) {
                    if (mCallaZa.returnCode.toInt() == 200) {
                        // do success
                        for (i in 0 until mCallaZa.data.size) {
                            val mCallaZaDataBean = mCallaZa.data[i]
                            var isContain = false
                            if (markerList.size > 0) {
                                val iterator = markerList.iterator()
                                for (marker in iterator) {
                                    // The unchecked cast relies on markerList holding only markers
                                    // that carry a CallaZaDataBean.
                                    if (marker.`object` as CallaZaDataBean == mCallaZaDataBean) {
                                        isContain = true
                                        Log.i(TAG, "--- isContain ---$isContain")
                                        break
                                    } else {
                                        if ((marker.`object` as CallaZaDataBean).id.toString()
                                            == mCallaZaDataBean.id.toString() && (marker.`object` as CallaZaDataBean).proParentCategory.contains(
                                                mCallaZaDataBean.proParentCategory
                                            )
                                        ) {    //有更新的 已变更，更新
                                            isContain = true
                                            Log.i(TAG, "--- isContain 2---$isContain")
                                            // The marker stays where it was. Only the bean behind
                                            // its info window and detail screen changes.
                                            marker.`object` = mCallaZaDataBean
                                            marker.setPosition(marker.position)
                                            break
                                        }
                                    }
                                }
                            }
                            if (!isContain) {
                                createMarker(mCallaZaDataBean)
                            }
                        }
                    } else {
                        requireActivity().toast(mCallaZa.message)
                    }

                }

                override fun onFailure(e: HttpResponseException) {
                    super.onFailure(e)

                }

            })
    }

    /**
     * A point collides when it equals a reserved coordinate or lies within 4 m of one, since
     * calculateLineDistance returns metres. A colliding point is nudged by COORDINATE_OFFSET
     * north, south, east, west or north-east, following offsetType, and the shifted point is
     * checked again recursively until it is free and reserved. Example: three items at P. The
     * first reserves P. The second collides, moves about 9.4 m north and is free. The third
     * collides with P, moves about 9.4 m south, which is about 19 m from the second, and is free.
     */
    private fun getOffsetLatLng(latLng: LatLng): LatLng {
        var mLatLng: LatLng = latLng
        var isContain: Boolean = false
        var iterator = markerCoordinates.iterator()
        while (iterator.hasNext()) {
            val coordinate = iterator.next()
            if (coordinate == mLatLng) {
                isContain = true
                break
            } else {
                val distance: Float =
                    AMapUtils.calculateLineDistance(coordinate, mLatLng) //计算点间距离
                Log.i(TAG, "--- distance ---$distance")
                if (distance <= 4) {
                    isContain = true
                    break
                }
            }
        }
        if (isContain) {
            when (offsetType) {
                0 -> {
                    mLatLng = LatLng(
                        mLatLng.latitude + COORDINATE_OFFSET,
                        mLatLng.longitude
                    )
                }

                1 -> {
                    mLatLng = LatLng(
                        mLatLng.latitude - COORDINATE_OFFSET,
                        mLatLng.longitude
                    )
                }

                2 -> {
                    mLatLng = LatLng(
                        mLatLng.latitude,
                        mLatLng.longitude + COORDINATE_OFFSET
                    )
                }

                3 -> {
                    mLatLng = LatLng(
                        mLatLng.latitude,
                        mLatLng.longitude - COORDINATE_OFFSET
                    )
                }

                4 -> {
                    mLatLng = LatLng(
                        mLatLng.latitude + COORDINATE_OFFSET,
                        mLatLng.longitude + COORDINATE_OFFSET
                    )
                }
            }
            // offsetType is shared by every call and advances on each nudge, so the direction
            // keeps rotating across markers instead of restarting for each one.
            offsetType++
            if (offsetType == 5) {
                offsetType = 0
            }
            return getOffsetLatLng(mLatLng)
        } else {
            markerCoordinates.add(mLatLng)
            return mLatLng
        }
    }
}
