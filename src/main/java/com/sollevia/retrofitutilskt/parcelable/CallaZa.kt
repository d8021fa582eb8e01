package com.sollevia.retrofitutilskt.parcelable

/**
 * Response of the list calls (nearby, my publish info, my history).
 */
class CallaZa(val returnCode: String,
              val message: String,
              val data: List<CallaZaDataBean>)
