/*
 * Part of the stand-in backend: what the app fetches from hosts other than its own web service, served here
 * because the app rewrites every host to this server. /health (backend health and the client country read into
 * the x-client-cc header), the Google Places autocomplete and details paths (answered from the seeded places),
 * the public-IP lookup at "/" (plain text: the caller's address) and the amenities list that the Retrofit
 * interface services.AmenitiesService fetches (GET .../wsapi/commuter/amenities).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Req;

import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

final class OutsideHandlers {

    static void register(BackendServer s) {
        s.on("GET", "health", r -> ok("status", "UP", "clientCC", r.st.clientCC));
        s.on("GET", "maps/api/place/autocomplete/json", OutsideHandlers::autocomplete);
        s.on("GET", "maps/api/place/details/json", OutsideHandlers::placeDetails);
        s.on("GET", "", r -> r.remoteAddress());
        s.on("GET", "commuter/amenities", r -> ok("amenities", BackendServer.arr(r.st.amenities)));
    }

    /** Places whose address contains the typed text, limited to the country of "components=country:xx". */
    private static Object autocomplete(Req r) {
        String input = String.valueOf(r.q("input")).trim().toLowerCase();
        String comp = r.q("components") == null ? "" : r.q("components");
        String country = comp.startsWith("country:") ? comp.substring(8).toLowerCase() : "";
        JSONArray predictions = new JSONArray();
        for (JSONObject p : r.st.places) {
            if (!country.isEmpty() && !p.optString("country").equals(country)) continue;
            if (!input.isEmpty() && p.optString("description").toLowerCase().contains(input))
                predictions.put(obj("description", p.optString("description"), "place_id", p.optString("place_id")));
        }
        return obj("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
    }

    private static Object placeDetails(Req r) {
        for (JSONObject p : r.st.places) {
            if (!p.optString("place_id").equals(r.q("placeid"))) continue;
            String address = p.optString("description");
            return obj("status", "OK", "result", obj("place_id", p.optString("place_id"), "name", address.split(",")[0],
                    "formatted_address", address, "geometry", obj("location", obj("lat", p.optDouble("lat"), "lng", p.optDouble("lng")))));
        }
        return obj("status", "NOT_FOUND");
    }
}
