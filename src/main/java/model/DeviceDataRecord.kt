/*
 * A plain mutable holder whose properties are all nullable and start as null, so a key the parse
 * never sets reads back as null. The String properties come first, then the Double, Long and
 * Boolean ones.
 */
package model

/** The device data that DeviceDataCollector parses from a collection, one nullable field per key. */
class DeviceDataRecord {
    var city: String? = null
    var country: String? = null
    var deviceCookie: String? = null
    var isoCountryCode: String? = null
    var ln: String? = null
    var mdl: String? = null
    var odc: String? = null
    var orgName: String? = null
    var os: String? = null
    var region: String? = null
    var sa: String? = null
    var st: String? = null
    var sv: String? = null
    var street: String? = null
    var ta: String? = null
    var tf: String? = null
    var t0: String? = null
    var dmm: String? = null
    /**
     * All the Et-suffixed properties are Double, and most share a stem with a String property, as
     * os and osEt do.
     */
    var dcEt: Double? = null
    var fingerprintEt: Double? = null
    var geocodingEt: Double? = null
    var lnEt: Double? = null
    var lat: Double? = null
    var lon: Double? = null
    var mdlEt: Double? = null
    var odcEt: Double? = null
    var osEt: Double? = null
    var saEt: Double? = null
    var systemEt: Double? = null
    var locationEt: Double? = null
    var taEt: Double? = null
    var tfEt: Double? = null
    var t0Et: Double? = null
    var eEt: Double? = null
    var dmmEt: Double? = null
    var ltm: Long? = null
    var postalCode: Long? = null
    var e: Long? = null
    var fst: Boolean? = null
}
