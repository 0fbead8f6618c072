/*
 * Holds three strings fixed at construction and hands them back through accessors, two of which
 * are second names for the same fields.
 */
package app.util;

/** One country of assets/CountryCodes.csv: its dial code, name and ISO short name. */
public class PassInfo {

    private final String countryCode;
    private final String countryName;
    private final String shortName;

    public PassInfo(String countryCode, String countryName, String shortName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.shortName = shortName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Returns countryCode again, the same value as getCountryCode.
     */
    public String getDialCode() {
        return countryCode;
    }

    /**
     * Returns shortName again, the same value as getShortName.
     */
    public String getRegionCode() {
        return shortName;
    }
}
