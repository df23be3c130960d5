/*
 * Builds a new JSONArray that holds only the objects whose field under a given key equals a given
 * string, keeping their order.
 */
package br.com.telsalix.sgbr3.utils

import org.json.JSONArray
import org.json.JSONException

class OrderUtils {
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun filterJsonArray(jsonArray: JSONArray, key: String, value: String): JSONArray {
            val filteredArray = JSONArray()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // optString turns non-string values into text, so the number 5 matches "5";
                // getJSONObject throws if an element is not an object.
                if (jsonObject.optString(key) == value) {
                    filteredArray.put(jsonObject)
                }
            }
            return filteredArray
        }
    }
}
