/*
 * Runs one device data collection through the DataCollector singleton and turns its string results
 * into a typed DeviceDataRecord stored in CollectorState. startCollection configures the collector
 * from CollectorState and the location permission, marks the status INPROGRESS, then passes
 * DataCollector a callback. On success the callback records COMPLETED, parses
 * DataCollector.deviceData and creates an EventSender. On error it records FAILED with the error
 * attached. Because the record and status live in CollectorState, each run replaces the results of
 * the previous one.
 */
package app.devicedata

import android.Manifest
import android.content.Context
import datacollection.DataCollector
import java.util.Hashtable
import model.DeviceDataRecord
import events.EventSender
import helper.AppHelper

class DeviceDataCollector(val context: Context) {

    /**
     * Lifecycle of a collection run as kept in CollectorState.status. Enum constants are single
     * instances, so an error set through setError stays on that constant until replaced.
     */
    enum class CollectionStatus(private val label: String) {
        INPROGRESS("INPROGRESS"),
        FAILED("FAILED"),
        COMPLETED("COMPLETED"),
        NOT_STARTED("NOT_STARTED");
        private var error: DataCollector.CollectionError? = null

        fun setError(error: DataCollector.CollectionError) {
            this.error = error
        }
    }

    /*
    parses the device data collected from dataCollector.deviceData and stores it in DeviceDataRecord model
     */
    private fun parseDeviceData(deviceData: Hashtable<String, String>) {
        try  {
            CollectorState.dataRecord = DeviceDataRecord()
            CollectorState.dataRecord!!.city = if (deviceData["city"] != null) deviceData["city"] else null
            CollectorState.dataRecord!!.country = if (deviceData["country"] != null) deviceData["country"] else null
            CollectorState.dataRecord!!.deviceCookie = if (deviceData["dc"] != null) deviceData["device_cookie"] else null
            CollectorState.dataRecord!!.dcEt = if (deviceData["dc_et"] != null) deviceData["dc_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.fingerprintEt = if (deviceData["fingerprint_et"] != null) deviceData["fingerprint_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.geocodingEt = if (deviceData["geocoding_et"] != null) deviceData["geocoding_et"]!!.toDoubleOrNull() else null
            // String.toBoolean is true only for "true", ignoring case; any other present value,
            // such as "1", gives false.
            CollectorState.dataRecord!!.fst = if (deviceData["fst"] != null) deviceData["fst"]!!.toBoolean() else null
            CollectorState.dataRecord!!.isoCountryCode = if (deviceData["iso_country_code"] != null) deviceData["iso_country_code"] else null
            CollectorState.dataRecord!!.ln = if (deviceData["ln"] != null) deviceData["ln"] else null
            CollectorState.dataRecord!!.lnEt = if (deviceData["ln_et"] != null) deviceData["ln_et"]!!.toDoubleOrNull() else null
            // Parsed as a Long, so "1500" becomes 1500 but "1500.5" becomes null.
            CollectorState.dataRecord!!.ltm = if (deviceData["ltm"] != null) deviceData["ltm"]!!.toLongOrNull() else null
            CollectorState.dataRecord!!.lat = if (deviceData["lat"] != null) deviceData["lat"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.lon = if (deviceData["lon"] != null) deviceData["lon"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.mdl = if (deviceData["mdl"] != null) deviceData["mdl"] else null
            CollectorState.dataRecord!!.mdlEt = if (deviceData["mdl_et"] != null) deviceData["mdl_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.odc = if (deviceData["odc"] != null) deviceData["odc"] else null
            CollectorState.dataRecord!!.odcEt = if (deviceData["odc_et"] != null) deviceData["odc_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.orgName = if (deviceData["org_name"] != null) deviceData["org_name"] else null
            CollectorState.dataRecord!!.os = if (deviceData["os"] != null) deviceData["os"] else null
            CollectorState.dataRecord!!.osEt = if (deviceData["os_et"] != null) deviceData["os_et"]!!.toDoubleOrNull() else null
            // Stored as a Long, so "01234" becomes 1234, losing the leading zero, and a code
            // containing letters becomes null.
            CollectorState.dataRecord!!.postalCode = if (deviceData["postal_code"] != null) deviceData["postal_code"]!!.toLongOrNull() else null
            CollectorState.dataRecord!!.region = if (deviceData["region"] != null) deviceData["region"] else null
            CollectorState.dataRecord!!.sa = if (deviceData["sa"] != null) deviceData["sa"] else null
            CollectorState.dataRecord!!.saEt = if (deviceData["sa_et"] != null) deviceData["sa_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.st = if (deviceData["st"] != null) deviceData["st"] else null
            CollectorState.dataRecord!!.sv = if (deviceData["sv"] != null) deviceData["sv"] else null
            CollectorState.dataRecord!!.street = if (deviceData["street"] != null) deviceData["street"] else null
            CollectorState.dataRecord!!.systemEt = if (deviceData["system_et"] != null) deviceData["system_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.ta = if (deviceData["ta"] != null) deviceData["ta"] else null
            CollectorState.dataRecord!!.tf = if (deviceData["tf"] != null) deviceData["tf"] else null
            CollectorState.dataRecord!!.t0 = if (deviceData["t0"] != null) deviceData["t0"] else null
            CollectorState.dataRecord!!.locationEt = if (deviceData["location_et"] != null) deviceData["location_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.taEt = if (deviceData["ta_et"] != null) deviceData["ta_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.tfEt = if (deviceData["tf_et"] != null) deviceData["tf_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.t0Et = if (deviceData["t0_et"] != null) deviceData["t0_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.e = if (deviceData["e"] != null) deviceData["e"]!!.toLongOrNull() else null
            CollectorState.dataRecord!!.eEt = if (deviceData["e_et"] != null) deviceData["e_et"]!!.toDoubleOrNull() else null
            CollectorState.dataRecord!!.dmm = if (deviceData["dmm"] != null) deviceData["dmm"] else null
            CollectorState.dataRecord!!.dmmEt = if (deviceData["dmm_et"] != null) deviceData["dmm_et"]!!.toDoubleOrNull() else null
        }
        catch (e: java.lang.NumberFormatException) {
            AppHelper.logError(javaClass.simpleName, e)
        }catch (e: NullPointerException) {
            AppHelper.logError(javaClass.simpleName, e)
        }catch (e: Exception) {
            AppHelper.logError(javaClass.simpleName, e)
        }
    }

    fun startCollection() {
        val dataCollector = DataCollector.getInstance()
        dataCollector.context = this@DeviceDataCollector.context
        // Unwrapped with !!, so a null retryCount or batchSize in CollectorState throws here
        // before the status changes.
        dataCollector.retryCount = CollectorState.retryCount!!
        dataCollector.batchSize = CollectorState.batchSize!!
        // Location is collected only when fine location permission is granted at call time;
        // otherwise DataCollector is told to skip it.
        dataCollector.locationMode = if(AppHelper.hasPermission(
        this@DeviceDataCollector.context, Manifest.permission.ACCESS_FINE_LOCATION)){
            DataCollector.CollectionMode.COLLECT
        } else {
            DataCollector.CollectionMode.SKIP
        }

        // Set before collect is called, so the status reads INPROGRESS while the run is pending.
        CollectorState.status = CollectionStatus.INPROGRESS
        // The identifier is resolved here, so the first run also creates and caches it in
        // CollectorState.
        dataCollector.collect(CollectorEntry.resolveDeviceIdentifier(), object : DataCollector.CollectionCallback {
            override fun onSuccess(strSessionId: String?) {
                CollectorState.status = CollectionStatus.COMPLETED
                // When deviceData is null the status still becomes COMPLETED, but the previous
                // record is left in place and no EventSender is created.
                if (dataCollector.deviceData != null) {
                    parseDeviceData(dataCollector.deviceData!!)
                    // Constructed with the app key and this collector's context; the instance is
                    // not kept.
                    EventSender(AppHelper.getAppKey(), this@DeviceDataCollector.context)
                }
            }

            override fun onError(strSessionId: String?, error: DataCollector.CollectionError) {
                CollectorState.status = CollectionStatus.FAILED
                // Attaches the error to the FAILED constant itself, the value just stored in
                // status.
                CollectorState.status?.setError(error)
            }
        })
    }
}
