/*
 * Checks runtime permissions for an Activity and requests only those not yet granted.
 */
package br.com.telsalix.sgbr3.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    /**
     * Returns true when every permission is already granted, or when none are passed. Otherwise it
     * requests the missing subset under requestCode and returns false at once, and the user's
     * answer arrives later with that code.
     */
    fun validate(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
        val list: MutableList<String> = ArrayList()
        for (permission in permissions) {
            val ok = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
            if (!ok) {
                list.add(permission)
            }
        }
        if (list.isEmpty()) {
            // Sucesso
            return true
        }
        // Falha
        ActivityCompat.requestPermissions(activity, list.toTypedArray(), requestCode)
        return false
    }
}
