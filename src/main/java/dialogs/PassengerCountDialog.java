package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.obretor.commuter.R;

import app.booking2.BookAPassFragment;

/**
 * Passenger picker of the Book a Pass form: minus and plus change the count (at least one), done
 * writes it back into the form's passenger views, where the search reads it.
 */
public class PassengerCountDialog extends Dialog {

    int count = 1;

    public PassengerCountDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.passenger_count_dialog);
        final TextView countView = findViewById(R.id.pax_count);
        try {
            count = Math.max(1, Integer.parseInt(BookAPassFragment.passengerCountView.getText().toString().trim()));
        } catch (Exception e) {
            count = 1;
        }
        countView.setText(String.valueOf(count));
        findViewById(R.id.pax_minus).setOnClickListener(v -> {
            if (count > 1) count--;
            countView.setText(String.valueOf(count));
        });
        findViewById(R.id.pax_plus).setOnClickListener(v -> {
            count++;
            countView.setText(String.valueOf(count));
        });
        findViewById(R.id.pax_done).setOnClickListener(v -> {
            BookAPassFragment.passengerCountView.setText(String.valueOf(count));
            BookAPassFragment.passengerTypeView.setText(R.string.adult_text);
            dismiss();
        });
    }
}
