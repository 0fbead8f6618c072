package model;

import com.google.gson.annotations.SerializedName;

/** A passenger of a booking's "passengerDetail" array. */
public class PassengerResponse {

    public static class Passenger {
        @SerializedName("name")
        String name;

        public String getName() {
            return name;
        }
    }
}
