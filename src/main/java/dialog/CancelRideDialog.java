/*
 * Keeps the booking values given at construction and builds its layout only in onCreate, where
 * bindViews fills in the question and wires both buttons. Yes posts booking_id, pass_ref and
 * cancelToken as JSON through a new JsonRequestHelper. No only closes the dialog.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.android.volley.Request;
import com.obretor.commuter.R;
import com.obretor.commuter.widget.CustomTextView;

import app.booking3.JsonRequestHelper;

import org.json.JSONObject;

/**
 * Asks the rider to confirm cancelling a door-to-door ride. On confirm it posts the cancellation;
 * the reply reaches the activity's JsonRequestHelper.ResultCallback under request code 1, which
 * dismisses this dialog.
 */
public class CancelRideDialog extends Dialog {

    public Activity activity;
    /**
     * pickUpDate, stopName and pickDropType only shape the question text; the other three fields
     * make up the request body.
     */
    private final String passReference, cancelToken, pickUpDate, stopName, pickDropType, bookingId;

    public CancelRideDialog(Activity a, String passReference, String cancelToken, String pickUpDate,
                            String stopName, String pickDropType, String bookingId) {
        super(a);
        this.activity = a;
        this.passReference = passReference;
        this.cancelToken = cancelToken;
        this.pickUpDate = pickUpDate;
        this.stopName = stopName;
        this.pickDropType = pickDropType;
        this.bookingId = bookingId;
    }

    private void bindViews() {
        CustomTextView messageText = (CustomTextView) findViewById(R.id.tv_cancel_message);
        // "P" rides start at the stop; every other ride ends there.
        String direction = "P".equalsIgnoreCase(pickDropType) ? "from " : "to ";
        // A null pickDropType gives "to ", because equalsIgnoreCase is called on the literal. For
        // example, "p" with stop Elm gives "Cancel your ride from Elm on " followed by the date.
        messageText.setText("Cancel your ride " + direction + stopName + " on " + pickUpDate + "?");

        findViewById(R.id.btn_cancel_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCancelRequest();
            }
        });
    }

    private void sendCancelRequest() {
        try {
            JSONObject body = new JSONObject();
            body.put("booking_id", bookingId);
            body.put("pass_ref", passReference);
            body.put("cancelToken", cancelToken);
            // Request code 1 is how the activity's callback tells this reply apart. Each tap on
            // Yes builds a new helper and sends another request.
            new JsonRequestHelper(activity).sendRequest(
                    "https://api.shuttle.example/transit/wsapi/cab/cancel", Request.Method.POST, body, 1);
        } catch (Exception e) {
            // Failures are only logged and the dialog stays open. String.valueOf turns a null
            // message into "null", because Log.e refuses a null message.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cancel_ride);
        // Runs after setContentView, because findViewById finds nothing before the layout is set.
        bindViews();
    }
}
