/*
 * Loads country rows from the CountryCodes.csv asset, one per line, and writes them into the
 * country-codes table through the content resolver. readCountryCodes parses the file into PassInfo
 * objects, saveCountryCodes writes each one keyed by its position, and importCountryCodes runs the
 * two in that order.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;

import app.data.CommuterContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles reading list of country codes from assets/CountryCodes.csv and saving them to DB.
 */
public class CountryCodeLoader {

    Context context;

    public CountryCodeLoader(Context context) {
        this.context = context;
    }


    /**
     * Reads the CSV file and saves it to DB
     *
     * @throws IOException
     */
    public void importCountryCodes() throws IOException {
        List<PassInfo> passInfos = readCountryCodes();
        saveCountryCodes(passInfos);
    }

    /**
     * @return List of PassInfo objects read from CSV file.
     * @throws IOException
     */
    public List<PassInfo> readCountryCodes() throws IOException {

        List<PassInfo> countryCodesList = new ArrayList<PassInfo>();

        InputStreamReader ir = null;

        try {
            // Opening the asset or parsing a line can fail; either is caught below, so only the
            // close in the finally block can throw IOException out of this method.
            ir = new InputStreamReader(this.context.getAssets().open("CountryCodes.csv"));
            BufferedReader r = new BufferedReader(ir);
            String line;

            while ((line = r.readLine()) != null) {
                String[] strArr = line.split(",");
                // Fields are passed as column 2, then column 0, then column 1; a line with fewer
                // than three comma-separated fields throws, which ends the loop.
                countryCodesList.add(new PassInfo(strArr[2], strArr[0], strArr[1]));
            }
        } catch (Exception e) {
            // Errors are only logged; the caller still gets the rows read before the failure,
            // which may be an empty list.
            e.printStackTrace();
        } finally {
            if (ir != null) {
                ir.close();
            }
        }

        return countryCodesList;
    }

    /**
     * To save the country codes to DB.
     *
     * @param allCountryCodes
     */
    public void saveCountryCodes(List<PassInfo> allCountryCodes) {

        ContentValues[] values = new ContentValues[allCountryCodes.size()];
        int index = 0;
        for (PassInfo info : allCountryCodes) {
            values[index] = new ContentValues();
            String countryCode = info.getCountryCode();
			String countryName = info.getCountryName();
			String shortName = info.getShortName();
            // The slot is chosen before index is incremented and the argument is read after, so
            // the first entry lands in values[0] with _id 1; index - 1 then points back to that
            // same slot for the remaining columns.
            values[index++].put("_id", index);
            values[index - 1].put("country_name", info.getCountryName());
            values[index - 1].put("country_short_name", info.getShortName());
            values[index - 1].put("country_code", info.getCountryCode());
        }
        for (ContentValues val : values) {
            // Each row is first updated by its _id and inserted only when no row matched, so a
            // repeated import overwrites rows by position instead of adding new ones; insert
            // errors are logged and the loop moves on.
            int rows = this.context.getContentResolver().update(CommuterContract.COUNTRY_CODES_URI, val, "_id=" + val.getAsInteger("_id"), null);
            if (rows == 0) {
                try {
                    this.context.getContentResolver().insert(CommuterContract.COUNTRY_CODES_URI, val);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
