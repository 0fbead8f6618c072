/*
 * Mutable record of one ticket or pass with ids, names, status, timing, contact and routing
 * fields, each with a plain getter and setter; epochs are boxed Long and refundability is a boxed
 * Boolean. A second group of setters writes pass-screen values into those same fields, so the
 * values read back through the plain getters and the two groups overwrite each other. Unset boxed
 * fields are null, so unboxing them without a check throws NullPointerException.
 */
package com.obretor.commuter.models;

public class TicketRecord {
    /**
     * Boxed Long: setTicketId can store null, while setId takes a primitive and so always stores a
     * number.
     */
    private Long ticketId;
    private String tripName;
    private String status;
    private String terminal;

    private String gate;
    private String serialNumber;
    /**
     * Both epochs start null and are stored as given; nothing here checks that arrival comes after
     * departure.
     */
    private Long departureEpoch;
    private Long arrivalEpoch;
    private Boolean refundable;
    private String contactPhone;
    private String contactName;
    private String seatLabel;
    private String operatorCode;
    private String boardingPoint;
    private String routeCode;
    private String vehicleId;
    private String qrData;

    public void setRefundable(Boolean refundable) {
        this.refundable = refundable;
    }

    public void setSeatLabel(String seatLabel) {
        this.seatLabel = seatLabel;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public void setGate(String gate) {
        this.gate = gate;
    }

    public void setBoardingPoint(String boardingPoint) {
        this.boardingPoint = boardingPoint;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setDepartureEpoch(Long departureEpoch) {
        this.departureEpoch = departureEpoch;
    }

    public void setQrData(String qrData) {
        this.qrData = qrData;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public Long getArrivalEpoch() {
        return arrivalEpoch;
    }

    public String getTripName() {
        return tripName;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public Long getTicketId() {
        return ticketId;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setArrivalEpoch(Long arrivalEpoch) {
        this.arrivalEpoch = arrivalEpoch;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setTicketId(Long ticketId) {
        this.ticketId = ticketId;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getStatus() {
        return status;
    }

    public String getRouteCode() {
        return routeCode;
    }

    /**
     * Returns Boolean, not boolean: "if (t.isRefundable())" throws NullPointerException when the
     * value was never set or was set to null.
     */
    public Boolean isRefundable() {
        return refundable;
    }

    public String getSeatLabel() {
        return seatLabel;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public String getGate() {
        return gate;
    }

    public String getBoardingPoint() {
        return boardingPoint;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public Long getDepartureEpoch() {
        return departureEpoch;
    }

    public String getQrData() {
        return qrData;
    }

    // The pass screen's names for the fields above, as the pass list and the share message use
    // them: the order id is the ticket id, the onward and return arrival times the boarding
    // point and serial number, the last stop names the contact phone and name, the end and
    // return dates the vehicle id and route code, the track URL the gate, the route type the
    // operator code, the pass type the status and a round trip refundable.
    public void setId(long id) {
        this.ticketId = id;
    }

    /**
     * The ETA is stored in boardingPoint as text, and getBoardingPoint returns the string exactly
     * as passed.
     */
    public void setUpLastStopEta(String eta) {
        this.boardingPoint = eta;
    }

    public void setDownLastStopEta(String eta) {
        this.serialNumber = eta;
    }

    /**
     * Both last-stop names land in the contact fields, so a later setContactPhone or
     * setContactName replaces them.
     */
    public void setUpLastStopName(String name) {
        this.contactPhone = name;
    }

    public void setDownLastStopName(String name) {
        this.contactName = name;
    }

    /**
     * The plain and pass setters share fields: setEndDate("x") followed by setVehicleId("y")
     * leaves getVehicleId returning "y".
     */
    public void setEndDate(String endDate) {
        this.vehicleId = endDate;
    }

    /**
     * The return date text is read back through getRouteCode, and a later setRouteCode replaces
     * it.
     */
    public void setReturnDate(String returnDate) {
        this.routeCode = returnDate;
    }

    /**
     * The track URL is stored in gate and read back only through getGate.
     */
    public void setTrackUrl(String trackUrl) {
        this.gate = trackUrl;
    }

    public void setRouteType(String routeType) {
        this.operatorCode = routeType;
    }

    /**
     * setStatus and setPassType overwrite each other; getStatus returns whichever ran last.
     */
    public void setPassType(String passType) {
        this.status = passType;
    }

    /**
     * Accepts null, in which case isRefundable returns null rather than false.
     */
    public void setRoundTrip(Boolean roundTrip) {
        this.refundable = roundTrip;
    }
}
