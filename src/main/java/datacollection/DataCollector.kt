/*
 * One shared instance is configured by setting context and locationMode. collect then fills a
 * fresh table synchronously and reports through the callback before returning. Each "_et" key
 * records milliseconds since collect began, so the order of the steps shapes those values.
 */
package datacollection

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Build
import java.util.Hashtable
import java.util.Locale
import java.util.UUID

/**
 * Collects facts about the device into [deviceData], under the keys DeviceDataCollector parses, and
 * calls back with a session id. The last known location is read only when [locationMode] is COLLECT.
 */
class DataCollector private constructor() {

    enum class CollectionMode { COLLECT, SKIP }

    enum class CollectionError { NO_CONTEXT, RUNTIME_FAILURE }

    interface CollectionCallback {
        fun onSuccess(sessionId: String?)
        fun onError(sessionId: String?, error: CollectionError)
    }

    var context: Context? = null
    var retryCount: Int = 0
    var batchSize: Int = 0
    var locationMode: CollectionMode = CollectionMode.SKIP
    /**
     * Null until the first successful collect. Each success swaps in a whole new table, while a
     * failure leaves the previous one.
     */
    var deviceData: Hashtable<String, String>? = null

    @SuppressLint("MissingPermission")
    fun collect(deviceId: String?, callback: CollectionCallback) {
        // A random UUID without hyphens, 32 hex characters, given to both callbacks.
        val sessionId = UUID.randomUUID().toString().replace("-", "")
        val ctx = context
        if (ctx == null) {
            callback.onError(sessionId, CollectionError.NO_CONTEXT)
            return
        }
        try {
            val start = System.nanoTime()
            // Returns milliseconds as a decimal string, so 1500000 ns gives "1.5".
            fun elapsed() = ((System.nanoTime() - start) / 1_000_000.0).toString()
            val data = Hashtable<String, String>()
            val locale = Locale.getDefault()
            data["os"] = "Android " + Build.VERSION.RELEASE
            data["os_et"] = elapsed()
            data["mdl"] = Build.MANUFACTURER + " " + Build.MODEL
            data["mdl_et"] = elapsed()
            data["ln"] = locale.language
            data["ln_et"] = elapsed()
            data["iso_country_code"] = locale.country
            // Raw offset in minutes, ignoring daylight saving: UTC+5:30 is 19800000 ms, giving
            // "330".
            data["ltm"] = (java.util.TimeZone.getDefault().rawOffset / 60000).toString()
            if (deviceId != null) {
                data["dc"] = deviceId
                data["device_cookie"] = deviceId
                data["dc_et"] = elapsed()
            }
            // A missing permission raises SecurityException, a RuntimeException, which ends as
            // RUNTIME_FAILURE. A null last fix just leaves out lat and lon.
            if (locationMode == CollectionMode.COLLECT) {
                val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                val last = lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (last != null) {
                    data["lat"] = last.latitude.toString()
                    data["lon"] = last.longitude.toString()
                    data["location_et"] = elapsed()
                }
            }
            data["system_et"] = elapsed()
            // The table is published only after every entry is added, so deviceData never holds a
            // half-built table.
            deviceData = data
            callback.onSuccess(sessionId)
        } catch (e: RuntimeException) {
            callback.onError(sessionId, CollectionError.RUNTIME_FAILURE)
        }
    }

    companion object {
        private val instance = DataCollector()

        @JvmStatic
        fun getInstance(): DataCollector = instance
    }
}
