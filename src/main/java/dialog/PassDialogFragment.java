/*
 * Inflates dialog_pass and shows the offer line from its arguments. The close icon dismisses the
 * dialog. The book button starts DToDDetailActivity with three of the arguments copied across,
 * then dismisses.
 */
package dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obretor.commuter.R;
import com.obretor.commuter.activity.DToDDetailActivity;

/**
 * Door-to-door upsell shown on the booking confirmation. Its arguments are PASS_REF_ONE, PASS_REF_TWO,
 * LOCATION_TEXT (the offer line) and D_TO_D_DATA (the order JSON); the call to action opens
 * DToDDetailActivity with the same extras.
 */
public class PassDialogFragment extends DialogFragment {

    /**
     * The system recreates fragments through the public no-argument constructor, so this one has
     * to stay.
     */
    public PassDialogFragment() {
    }

    /**
     * The activity is ignored, and the fragment takes no state from it.
     */
    public PassDialogFragment(Activity activity) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pass, container, false);
        // Without arguments an empty Bundle stands in, so the offer line is empty and the three
        // extras go out as null.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TextView locationText = view.findViewById(R.id.location_text);
        locationText.setText(args.getString("LOCATION_TEXT", ""));
        view.findViewById(R.id.close_icon).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.book_d_to_d).setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), DToDDetailActivity.class);
            intent.putExtra("PASS_REF_ONE", args.getString("PASS_REF_ONE"));
            intent.putExtra("PASS_REF_TWO", args.getString("PASS_REF_TWO"));
            intent.putExtra("D_TO_D_DATA", args.getString("D_TO_D_DATA"));
            // Starting comes before dismiss, so the fragment is still attached when startActivity
            // runs.
            startActivity(intent);
            dismiss();
        });
        return view;
    }
}
