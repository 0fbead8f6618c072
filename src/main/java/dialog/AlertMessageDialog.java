/*
 * The constructor builds a popup with no title from custom_popup and finds the message view once,
 * so setMessage or its alias can be called before or after show.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.obretor.commuter.R;

/** A cancelable dialog with one message and an OK button that closes it. */
public class AlertMessageDialog extends Dialog {

    private final TextView messageView;

    public AlertMessageDialog(Activity activity) {
        super(activity);
        // Has to come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_popup);
        setCancelable(true);
        messageView = findViewById(R.id.error_msg);
        findViewById(R.id.ok_btn).setOnClickListener(v -> dismiss());
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }
}
