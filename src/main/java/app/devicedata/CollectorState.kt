/*
 * Process-wide singleton holding the values that CollectorEntry and DeviceDataCollector share: the
 * debug switch, cached device identifier, collection settings, run status and the last parsed
 * DeviceDataRecord. Members with a private setter can only be changed from inside this object.
 */
package app.devicedata

import java.util.Hashtable
import model.DeviceDataRecord
import model.PendingRequest
import model.ServiceConfig

object CollectorState {
    var serviceConfig: ServiceConfig? = null;
    var dataRecord: DeviceDataRecord? = null;
    @JvmField
    var debugMode: Boolean = false
    var appName: String? = null
        private set
    var packageName: String? = null
        private set
    var retryCount: Int? = 0
        private set
    var gpsEnabled: Boolean = true
        private set

    var trackingEnabled: Boolean = true
        private set
    private var locationAllowed: Boolean = true

    var sessionId: String? = null
        private set
    var deviceIdentifier: String? = null
    var pendingRequests: Hashtable<String, PendingRequest> = Hashtable()
        private set
    /**
     * Initialised from retryCount when the object is created, so it starts at 0. startCollection
     * unwraps both with !!, which needs them to stay non-null.
     */
    var batchSize: Int? = retryCount
        private set
    private var timestamp: Long? = 0

    /**
     * Becomes INPROGRESS when startCollection begins, then COMPLETED or FAILED from the collection
     * callback.
     */
    var status: DeviceDataCollector.CollectionStatus? =
        DeviceDataCollector.CollectionStatus.NOT_STARTED

}
