package com.sollevia.retrofitutilskt.parcelable

/**
 * RxBus event: the device's current location.
 */
class MyLocationInfo(val latitude: Double,
                     val longitude: Double)
