package com.sollevia.retrofitutilskt.parcelable

/**
 * List item for the footer cell.
 */
class FootViewInfo
