package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.webservices.AppController;

import app.data.LocalDataCleaner;

/**
 * What a Volley error listener shows. An HTTP 403 means the session ended elsewhere: the user is
 * logged out locally and MainActivity is opened. A failure without any response shows the
 * connection message, any other failure the server error. It never throws and leaves the
 * caller's dialogs alone.
 */
public class VolleyErrorHandler {

    private final Context context;

    public VolleyErrorHandler(Context context) {
        this.context = context;
    }

    public void handleError(VolleyError error) {
        try {
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
                logout();
            } else if (error instanceof NetworkError || error instanceof TimeoutError) {
                // NoConnectionError is a NetworkError too.
                toast(R.string.internet_connection_error);
            } else {
                toast(R.string.server_error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handle(VolleyError error) {
        handleError(error);
    }

    private void logout() {
        CookieStore.getInstance(context).clearCookie();
        new LocalDataCleaner().clear(context);
        AppController.getInstance().authToken = null;
        SharedPreferences.Editor e = AppController.getInstance().prefs.edit();
        e.putLong(AppController.USER_ID_KEY, 0L);
        e.putBoolean("isGuestLogin", true);
        e.remove("guestEmail");
        e.putFloat("walletBalance", 0);
        e.putInt("isWalletActive", 0);
        e.apply();
        toast(R.string.logout_403_error);

        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra("isShowBookPassCall", true);
        context.startActivity(i);
    }

    private void toast(int message) {
        Toast toast = Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
