/*
 * Checks that each listed parcelable model comes back from an Android Parcel with every field
 * intact. sample builds an instance by reflection through its widest constructor and gives each
 * String, Int and Long field a different value from one shared counter. roundTrip writes the
 * instance, rewinds the parcel and reads it back with the model's CREATOR. The test then compares
 * the Gson JSON of both sides, and two more cases check that null fields stay null.
 */
package com.callaza

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.sollevia.retrofitutilskt.parcelable.AppVersionInfo
import com.sollevia.retrofitutilskt.parcelable.AppVersionInfoDataBean
import com.sollevia.retrofitutilskt.parcelable.CategoryInfoDataBean
import com.sollevia.retrofitutilskt.parcelable.ChangeStatusInfo
import com.sollevia.retrofitutilskt.parcelable.CommonResultInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfo
import com.sollevia.retrofitutilskt.parcelable.UserInfoDataBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

class ParcelTest : AppTest() {
    /**
     * Counter shared by every sample call; it only grows, so no two fields in a run get the same
     * value, and a field read into another's place changes the JSON.
     */
    private var next = 1

    /** An instance whose every constructor field holds a value of its own, so a field read into another's place shows. */
    private fun sample(type: Type): Any? = when {
        // A wildcard such as ? extends X is sampled as its first upper bound.
        type is WildcardType -> sample(type.upperBounds[0])
        // Every parameterized type becomes a two-item List built from its first type argument; the
        // two items are sampled separately, so they differ and their order shows.
        type is ParameterizedType -> listOf(sample(type.actualTypeArguments[0]), sample(type.actualTypeArguments[0]))
        // Strings come out as "v1", "v2" and so on, one number per call.
        type == String::class.java -> "v${next++}"
        // Ints take the counter itself; Longs add 1_000_000_000_000, so counter 7 gives
        // 1000000000007, a value an int cannot hold, so a long read back as an int would not
        // match.
        type == Int::class.javaPrimitiveType -> next++
        type == Long::class.javaPrimitiveType -> 1_000_000_000_000L + next++
        else -> (type as Class<*>).constructors.maxByOrNull { it.parameterCount }!!
                .let { c -> c.newInstance(*c.genericParameterTypes.map { sample(it) }.toTypedArray()) }
    }

    /**
     * Besides returning the copy, this fails if the creator leaves unread bytes: after reading,
     * dataPosition must equal dataSize.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            // Writing leaves the position at the end, so it has to be rewound before the creator
            // reads.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel).also { assertEquals("all read back", parcel.dataSize(), parcel.dataPosition()) }
        } finally {
            // Recycling in finally returns the parcel to the pool even when the assertion above
            // fails.
            parcel.recycle()
        }
    }

    @Test
    fun paperParcelModelsComeBackWithEqualFields() {
        val gson = Gson()
        // Each model class is paired with its own CREATOR; the pairs have different type
        // arguments, so the creator is cast back to Creator<Parcelable> below.
        val models = listOf(UserInfo::class.java to UserInfo.CREATOR, AppVersionInfo::class.java to AppVersionInfo.CREATOR,
                CommonResultInfo::class.java to CommonResultInfo.CREATOR, ChangeStatusInfo::class.java to ChangeStatusInfo.CREATOR,
                CategoryInfoDataBean::class.java to CategoryInfoDataBean.CREATOR, UserInfoDataBean::class.java to UserInfoDataBean.CREATOR,
                AppVersionInfoDataBean::class.java to AppVersionInfoDataBean.CREATOR)
        for ((type, creator) in models) {
            @Suppress("UNCHECKED_CAST")
            val value = sample(type) as Parcelable
            // The class name labels a failure, and comparing the JSON checks every serialized
            // field by value.
            @Suppress("UNCHECKED_CAST")
            assertEquals(type.simpleName, gson.toJson(value), gson.toJson(roundTrip(value, creator as Parcelable.Creator<Parcelable>)))
        }
        // nullable fields stay null
        assertNull(roundTrip(ChangeStatusInfo(null), ChangeStatusInfo.CREATOR).infoId)
        // The same check for a null children list beside non-null fields.
        assertNull(roundTrip(CategoryInfoDataBean(null, null, 1, "a", 0), CategoryInfoDataBean.CREATOR).children)
    }
}
