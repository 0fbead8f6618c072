package services;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.obretor.commuter.models.AmenitiesResponse;

import app.net.BackendRedirect;
import app.net.gson.GsonConverterFactory;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * Retrofit service for the bus amenities list (Wi-Fi, power outlets, ...) that the splash screen caches.
 * The path is not named anywhere else in the app; it sits beside the other commuter endpoints of the
 * web service, and the host goes through BackendRedirect like every other request.
 */
public interface AmenitiesService {

    String BASE_URL = "https://api.transit.example/transit/wsapi/";

    @GET("commuter/amenities")
    Call<AmenitiesResponse> amenities();

    /**
     * Fetches the list asynchronously; the callback runs on the main thread (as Retrofit does on a device)
     * with the HTTP response (only a 200 carries a body) or the failure.
     */
    static void fetchAmenities(Callback<AmenitiesResponse> callback) {
        new Retrofit.Builder()
                .baseUrl(BackendRedirect.rewrite(BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(AmenitiesService.class)
                .amenities()
                .enqueue(callback);
    }
}
