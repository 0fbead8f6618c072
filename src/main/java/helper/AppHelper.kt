/*
 * A Kotlin object whose JvmStatic functions are called from Java as plain static methods: a fresh
 * random id, error logging with the stack trace, a permission check and the fixed app key.
 */
package helper

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID

/** Small helpers of the device-data collection. */
object AppHelper {
    @JvmStatic
    fun generateDeviceId(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun logError(tag: String, e: Throwable) {
        Log.e(tag, e.toString(), e)
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun getAppKey(): String = CollectorKey.APP_KEY

    private object CollectorKey {
        const val APP_KEY = "commuter-device-data"
    }
}
