/*
 * Shows a title-less dialog with one inflated row per non-empty amount. The i-th label is paired
 * with the i-th amount, in the order the constructor receives them.
 */
package app.places;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obretor.commuter.R;

/**
 * The reschedule fare breakdown of the payment summary: eight pre-formatted amounts in labelled rows.
 * A row whose amount is "" is hidden; a tap anywhere or back closes the dialog.
 */
public class FareBreakdownDialog extends Dialog {

    /**
     * The order of these labels must match the order of the amounts array. Index i pairs a label
     * with its value, so reordering only one of them mislabels the rows.
     */
    private static final int[] LABELS = {R.string.original_fare, R.string.credit_discount, R.string.reschedule_fee,
            R.string.other_charges, R.string.total_credits_applied, R.string.coupon_discount, R.string.return_claim,
            R.string.return_credits};
    private final String[] amounts;

    public FareBreakdownDialog(Activity activity, String originalFare, String creditDiscount, String rescheduleFee,
                               String otherCharges, String totalCreditsApplied, String couponDiscount,
                               String returnClaim, String returnCredits) {
        super(activity);
        amounts = new String[]{originalFare, creditDiscount, rescheduleFee, otherCharges, totalCreditsApplied,
                couponDiscount, returnClaim, returnCredits};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView; the window feature cannot be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fare_breakdown);
        setCancelable(true);
        LinearLayout rows = findViewById(R.id.fare_rows);
        for (int i = 0; i < LABELS.length; i++) {
            // Both null and empty amounts are skipped, so only the charges that apply are shown.
            if (amounts[i] == null || amounts[i].isEmpty()) {
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.fare_breakdown_row, rows, false);
            ((TextView) row.findViewById(R.id.fare_label)).setText(LABELS[i]);
            ((TextView) row.findViewById(R.id.fare_amount)).setText(amounts[i]);
            rows.addView(row);
        }
        // The listener sits on the rows container, so a tap on the rows closes the dialog; back
        // closes it through setCancelable.
        rows.setOnClickListener(v -> dismiss());
    }
}
