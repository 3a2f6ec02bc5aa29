// Stand-in for Huawei AGConnect's config reader (no registry serves AGConnect): reads a value by
// its path, such as "client/app_id", from the app's agconnect-services.json asset.
package com.huawei.agconnect.config

import android.content.Context
import org.json.JSONObject

class AGConnectServicesConfig private constructor(private val config: JSONObject) {
    fun getString(path: String): String? {
        var node: JSONObject? = config
        val keys = path.split("/")
        keys.dropLast(1).forEach { node = node?.optJSONObject(it) }
        return node?.optString(keys.last(), null)
    }

    companion object {
        @JvmStatic
        fun fromContext(context: Context): AGConnectServicesConfig {
            val text = context.assets.open("agconnect-services.json").bufferedReader().use { it.readText() }
            return AGConnectServicesConfig(JSONObject(text))
        }
    }
}
