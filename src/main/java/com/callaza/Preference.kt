package com.callaza

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate over one SharedPreferences file shared by every screen, for Int, String and
 * Boolean values.
 */
class Preference<T>(private val context: Context, private val name: String, private val default: T) : ReadWriteProperty<Any?, T> {

    // Opened on first use: the delegates are built before the Activity has its base context.
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE) }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Int -> prefs.getInt(name, default)
        is String -> prefs.getString(name, default)
        is Boolean -> prefs.getBoolean(name, default)
        else -> throw IllegalArgumentException("Unsupported preference type: $name")
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Int -> editor.putInt(name, value)
            is String -> editor.putString(name, value)
            is Boolean -> editor.putBoolean(name, value)
            else -> throw IllegalArgumentException("Unsupported preference type: $name")
        }
        editor.apply()
    }

    companion object {
        private const val FILE_NAME = "callaza"
    }
}
