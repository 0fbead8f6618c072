package events

import android.content.Context
import android.util.Log
import app.devicedata.CollectorState
import model.DeviceDataRecord

/** Hands the parsed device data record on when it is constructed; the last record sent is kept. */
class EventSender(appKey: String, context: Context) {
    init {
        lastSent = CollectorState.dataRecord
        Log.i("EventSender", "device data for $appKey from ${context.packageName}: os=${lastSent?.os} mdl=${lastSent?.mdl}")
    }

    companion object {
        @JvmStatic
        var lastSent: DeviceDataRecord? = null
            private set
    }
}
