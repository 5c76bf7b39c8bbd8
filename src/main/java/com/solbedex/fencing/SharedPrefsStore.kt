package com.solbedex.fencing

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * All SDK stores share one private preferences file named "solbedex_sdk".
 */
open class SharedPrefsStore(context: Context) {
    protected val prefs: SharedPreferences = context.getSharedPreferences("solbedex_sdk", Context.MODE_PRIVATE)
    private val gson: Gson = Gson()
}
