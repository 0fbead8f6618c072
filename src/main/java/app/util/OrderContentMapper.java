/*
 * Converts one order JSON object into ContentValues keyed by local column names, copying each
 * field that is present and not null. Most keys keep their names, but order_id, qrUrl and adult
 * become _id, qr_url and no_of_adult. The isExpired flag picks the tail: expired orders keep the
 * server's is_expired, while active ones get 0 and may also get down_adult. All copying happens
 * inside one try, so a field that can't be read stops every later field, and the partly filled
 * values are still returned.
 */
package app.util;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * Holds no state, so one instance can serve any number of calls.
 */
public class OrderContentMapper {

    /**
     * Never returns null. If a value can't be read, the result holds only the fields copied before
     * it, so the order of the checks decides what survives a bad field.
     */
    public ContentValues toContentValues(JSONObject json, boolean isExpired) {
        ContentValues orders = new ContentValues();
        try {
            // These first keys are checked only with has, so a JSON null reaches the getter.
            // getLong or getDouble then throws and ends the copy, while getString turns the null
            // into the text "null" and stores it.
            if (json.has("order_id"))
                orders.put("_id", json.getLong("order_id"));
            if (json.has("up_id") && !json.isNull("up_id"))
                orders.put("up_id", json.getLong("up_id"));
            if (json.has("down_id") && !json.isNull("down_id"))
                orders.put("down_id", json.getLong("down_id"));
            // credits is stored as a double; a numeric string such as "4.5" is converted, while
            // other text throws.
            if (json.has("credits"))
                orders.put("credits", json.getDouble("credits"));
            if (json.has("order_time"))
                orders.put("order_time", json.getString("order_time"));
            if (json.has("pass_reference"))
                orders.put("pass_reference", json.getString("pass_reference"));
            // The camel-case server key qrUrl maps to the column qr_url.
            if (json.has("qrUrl") && !json.isNull("qrUrl"))
                orders.put("qr_url", json.getString("qrUrl"));
            if (json.has("description"))
                orders.put("description", json.getString("description"));
            // getString turns a JSON null into the text "null", so this case-insensitive
            // comparison skips JSON null and literal text such as "NULL" or "Null". An empty
            // string still passes and is stored.
            if (json.has("type") && !json.getString("type").equalsIgnoreCase("null"))
                orders.put("type", json.getString("type"));
            if (json.has("end_date") && !json.getString("end_date").equalsIgnoreCase("null"))
                orders.put("end_date", json.getString("end_date"));
            // Route and stop fields for both legs follow the same text check and are copied under
            // their own names.
            if (json.has("up_route_name") && !json.getString("up_route_name").equalsIgnoreCase("null"))
                orders.put("up_route_name", json.getString("up_route_name"));
            if (json.has("up_first_stop_name") && !json.getString("up_first_stop_name").equalsIgnoreCase("null"))
                orders.put("up_first_stop_name", json.getString("up_first_stop_name"));
            if (json.has("up_first_stop_eta") && !json.getString("up_first_stop_eta").equalsIgnoreCase("null"))
                orders.put("up_first_stop_eta", json.getString("up_first_stop_eta"));
            if (json.has("up_first_stop_zip") && !json.getString("up_first_stop_zip").equalsIgnoreCase("null"))
                orders.put("up_first_stop_zip", json.getString("up_first_stop_zip"));
            if (json.has("up_last_stop_name") && !json.getString("up_last_stop_name").equalsIgnoreCase("null"))
                orders.put("up_last_stop_name", json.getString("up_last_stop_name"));
            if (json.has("up_last_stop_eta") && !json.getString("up_last_stop_eta").equalsIgnoreCase("null"))
                orders.put("up_last_stop_eta", json.getString("up_last_stop_eta"));
            if (json.has("up_last_stop_zip") && !json.getString("up_last_stop_zip").equalsIgnoreCase("null"))
                orders.put("up_last_stop_zip", json.getString("up_last_stop_zip"));
            if (json.has("down_route_name") && !json.getString("down_route_name").equalsIgnoreCase("null"))
                orders.put("down_route_name", json.getString("down_route_name"));
            if (json.has("down_first_stop_name") && !json.getString("down_first_stop_name").equalsIgnoreCase("null"))
                orders.put("down_first_stop_name", json.getString("down_first_stop_name"));
            if (json.has("down_first_stop_eta") && !json.getString("down_first_stop_eta").equalsIgnoreCase("null"))
                orders.put("down_first_stop_eta", json.getString("down_first_stop_eta"));
            if (json.has("down_first_stop_zip") && !json.getString("down_first_stop_zip").equalsIgnoreCase("null"))
                orders.put("down_first_stop_zip", json.getString("down_first_stop_zip"));
            if (json.has("down_last_stop_name") && !json.getString("down_last_stop_name").equalsIgnoreCase("null"))
                orders.put("down_last_stop_name", json.getString("down_last_stop_name"));
            if (json.has("down_last_stop_eta") && !json.getString("down_last_stop_eta").equalsIgnoreCase("null"))
                orders.put("down_last_stop_eta", json.getString("down_last_stop_eta"));
            if (json.has("down_last_stop_zip") && !json.getString("down_last_stop_zip").equalsIgnoreCase("null"))
                orders.put("down_last_stop_zip", json.getString("down_last_stop_zip"));
            if (json.has("route_name") && !json.getString("route_name").equalsIgnoreCase("null"))
                orders.put("route_name", json.getString("route_name"));
            // These fields use isNull instead; a JSON null is skipped, but a literal "null" string
            // is stored as is.
            if (json.has("return_date") && !json.isNull("return_date")) {
                orders.put("return_date", json.getString("return_date"));
            }
            if (json.has("adult") && !json.isNull("adult")) {
                // adult is stored as no_of_adult. getInt converts a numeric string such as "2" and
                // truncates a decimal such as 2.7 to 2.
                orders.put("no_of_adult", json.getInt("adult"));

            }
            if (json.has("track_url") && !json.isNull("track_url")) {
                orders.put("track_url", json.getString("track_url"));
            }
            if (json.has("is_cancelled") && !json.isNull("is_cancelled")) {
                // A non-numeric is_cancelled makes getInt throw, and every field after it is lost.
                orders.put("is_cancelled", json.getInt("is_cancelled"));
            }
            // The four stop ids also need whole numbers, so a non-numeric id ends the copy at that
            // point.
            if (json.has("up_first_stop_id") && !json.isNull("up_first_stop_id")) {
                orders.put("up_first_stop_id", json.getInt("up_first_stop_id"));
            }
            if (json.has("up_last_stop_id") && !json.isNull("up_last_stop_id")) {
                orders.put("up_last_stop_id", json.getInt("up_last_stop_id"));
            }
            if (json.has("down_first_stop_id") && !json.isNull("down_first_stop_id")) {
                orders.put("down_first_stop_id", json.getInt("down_first_stop_id"));
            }
            if (json.has("down_last_stop_id") && !json.isNull("down_last_stop_id")) {
                orders.put("down_last_stop_id", json.getInt("down_last_stop_id"));
            }

            if (json.has("transport_provider") && !json.isNull("transport_provider")) {
                orders.put("transport_provider", json.getString("transport_provider"));
            }
            // Coordinates, landmarks, time zone and paths are kept as the text received, with no
            // parsing.
            if (json.has("up_first_stop_lat_long") && !json.getString("up_first_stop_lat_long").equalsIgnoreCase("null"))
                orders.put("up_first_stop_lat_long", json.getString("up_first_stop_lat_long"));
            if (json.has("up_last_stop_lat_long") && !json.getString("up_last_stop_lat_long").equalsIgnoreCase("null"))
                orders.put("up_last_stop_lat_long", json.getString("up_last_stop_lat_long"));
            if (json.has("down_last_stop_lat_long") && !json.getString("down_last_stop_lat_long").equalsIgnoreCase("null"))
                orders.put("down_last_stop_lat_long", json.getString("down_last_stop_lat_long"));
            if (json.has("down_first_stop_lat_long") && !json.getString("down_first_stop_lat_long").equalsIgnoreCase("null"))
                orders.put("down_first_stop_lat_long", json.getString("down_first_stop_lat_long"));
            if (json.has("up_first_stop_landmark") && !json.getString("up_first_stop_landmark").equalsIgnoreCase("null"))
                orders.put("up_first_stop_landmark", json.getString("up_first_stop_landmark"));
            if (json.has("up_last_stop_landmark") && !json.getString("up_last_stop_landmark").equalsIgnoreCase("null"))
                orders.put("up_last_stop_landmark", json.getString("up_last_stop_landmark"));
            if (json.has("down_first_stop_landmark") && !json.getString("down_first_stop_landmark").equalsIgnoreCase("null"))
                orders.put("down_first_stop_landmark", json.getString("down_first_stop_landmark"));
            if (json.has("down_last_stop_landmark") && !json.getString("down_last_stop_landmark").equalsIgnoreCase("null"))
                orders.put("down_last_stop_landmark", json.getString("down_last_stop_landmark"));
            if (json.has("time_zone") && !json.getString("time_zone").equalsIgnoreCase("null"))
                orders.put("time_zone", json.getString("time_zone"));
            if (json.has("down_last_stop_lat_long") && !json.getString("down_last_stop_lat_long").equalsIgnoreCase("null"))
                orders.put("down_last_stop_lat_long", json.getString("down_last_stop_lat_long"));
            if (json.has("up_last_stop_lat_long") && !json.getString("up_last_stop_lat_long").equalsIgnoreCase("null"))
                orders.put("up_last_stop_lat_long", json.getString("up_last_stop_lat_long"));
            // ETA offsets, time zones and timestamps are stored as text; getString turns a number
            // into its decimal text, so 3600 becomes "3600" and 1.5 becomes "1.5".
            if (json.has("down_last_stop_eta_offset") && !json.getString("down_last_stop_eta_offset").equalsIgnoreCase("null"))
                orders.put("down_last_stop_eta_offset", json.getString("down_last_stop_eta_offset"));
            if (json.has("down_first_stop_eta_offset") && !json.getString("down_first_stop_eta_offset").equalsIgnoreCase("null"))
                orders.put("down_first_stop_eta_offset", json.getString("down_first_stop_eta_offset"));
            if (json.has("down_last_stop_eta_timezone") && !json.getString("down_last_stop_eta_timezone").equalsIgnoreCase("null"))
                orders.put("down_last_stop_eta_timezone", json.getString("down_last_stop_eta_timezone"));
            if (json.has("down_first_stop_eta_timezone") && !json.getString("down_first_stop_eta_timezone").equalsIgnoreCase("null"))
                orders.put("down_first_stop_eta_timezone", json.getString("down_first_stop_eta_timezone"));
            if (json.has("down_last_stop_eta_timestamp") && !json.getString("down_last_stop_eta_timestamp").equalsIgnoreCase("null"))
                orders.put("down_last_stop_eta_timestamp", json.getString("down_last_stop_eta_timestamp"));
            if (json.has("down_first_stop_eta_timestamp") && !json.getString("down_first_stop_eta_timestamp").equalsIgnoreCase("null"))
                orders.put("down_first_stop_eta_timestamp", json.getString("down_first_stop_eta_timestamp"));
            if (json.has("up_last_stop_eta_offset") && !json.getString("up_last_stop_eta_offset").equalsIgnoreCase("null"))
                orders.put("up_last_stop_eta_offset", json.getString("up_last_stop_eta_offset"));
            if (json.has("up_first_stop_eta_offset") && !json.getString("up_first_stop_eta_offset").equalsIgnoreCase("null"))
                orders.put("up_first_stop_eta_offset", json.getString("up_first_stop_eta_offset"));
            if (json.has("up_last_stop_eta_timezone") && !json.getString("up_last_stop_eta_timezone").equalsIgnoreCase("null"))
                orders.put("up_last_stop_eta_timezone", json.getString("up_last_stop_eta_timezone"));
            if (json.has("up_first_stop_eta_timezone") && !json.getString("up_first_stop_eta_timezone").equalsIgnoreCase("null"))
                orders.put("up_first_stop_eta_timezone", json.getString("up_first_stop_eta_timezone"));
            if (json.has("up_last_stop_eta_timestamp") && !json.getString("up_last_stop_eta_timestamp").equalsIgnoreCase("null"))
                orders.put("up_last_stop_eta_timestamp", json.getString("up_last_stop_eta_timestamp"));
            if (json.has("up_first_stop_eta_timestamp") && !json.getString("up_first_stop_eta_timestamp").equalsIgnoreCase("null"))
                orders.put("up_first_stop_eta_timestamp", json.getString("up_first_stop_eta_timestamp"));
            if (json.has("up_first_stop_path") && !json.getString("up_first_stop_path").equalsIgnoreCase("null"))
                orders.put("up_first_stop_path", json.getString("up_first_stop_path"));
            if (json.has("up_last_stop_path") && !json.getString("up_last_stop_path").equalsIgnoreCase("null"))
                orders.put("up_last_stop_path", json.getString("up_last_stop_path"));
            if (json.has("down_first_stop_path") && !json.getString("down_first_stop_path").equalsIgnoreCase("null"))
                orders.put("down_first_stop_path", json.getString("down_first_stop_path"));
            if (json.has("down_last_stop_path") && !json.getString("down_last_stop_path").equalsIgnoreCase("null"))
                orders.put("down_last_stop_path", json.getString("down_last_stop_path"));
            // cab_available is stored as text, so a boolean true becomes "true".
            if (json.has("cab_available") && !json.getString("cab_available").equalsIgnoreCase("null"))
                orders.put("cab_available", json.getString("cab_available"));
            //Pickup booking id
            if (json.has("pick_booking_id") && !json.getString("pick_booking_id").equalsIgnoreCase("null"))
                orders.put("pick_booking_id", json.getString("pick_booking_id"));
            //Drop booking id
            if (json.has("drop_booking_id") && !json.getString("drop_booking_id").equalsIgnoreCase("null"))
                orders.put("drop_booking_id", json.getString("drop_booking_id"));

            // Expired orders keep the server's is_expired and route_type; active orders take the
            // other branch.
            if (isExpired) {
                // is_expired passes the text check before getInt, so a non-numeric string gets
                // past the check and then throws.
                if (json.has("is_expired") && !json.getString("is_expired").equalsIgnoreCase("null"))
                    orders.put("is_expired", json.getInt("is_expired"));

                if (json.has("route_type") && !json.isNull("route_type"))
                    orders.put("route_type", json.getString("route_type"));
                // The discount is subtracted only when positive: amount 25.0 and discount 5.0 give
                // 20.0, while a discount of 0 or below leaves 25.0. A JSON null discount makes
                // getDouble throw, so the amount is not stored.
                if (json.has("amount_in_usd")) {
                    double cost = json.getDouble("amount_in_usd");
                    if (json.has("discount_amount")) {
                        double costAfterDisct = json.getDouble("discount_amount");
                        if (costAfterDisct > 0)
                            cost = cost - costAfterDisct;
                    }
                    orders.put("amount_in_usd", cost);
                }

            } else {
                // Active orders always get is_expired 0, whatever the JSON holds.
                orders.put("is_expired", 0);
                if (json.has("route_type") && !json.isNull("route_type")) {
                    orders.put("route_type", json.getString("route_type"));
                    // For route_type "L" in any case, the adult count is stored a second time as
                    // down_adult, next to no_of_adult.
                    if (json.getString("route_type").equalsIgnoreCase("L")) {
                        if (json.has("adult") && !json.isNull("adult")) {
                            orders.put("down_adult", json.getInt("adult"));
                        }
                    }
                }

                // Same arithmetic as the expired branch, with the same result for the same input.
                if (json.has("amount_in_usd")) {
                    double cost = json.getDouble("amount_in_usd");
                    if (json.has("discount_amount")) {
                        double costAfterDisct = json.getDouble("discount_amount");
                        if (costAfterDisct > 0)
                            cost = cost - costAfterDisct;
                    }
                    orders.put("amount_in_usd", cost);
                }
            }

        } catch (Exception e) {
            // The exception is printed and swallowed, so callers can't tell a partial result from
            // a complete one.
            e.printStackTrace();
        }
        return orders;
    }

}
