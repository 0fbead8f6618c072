/*
 * A ProgressDialog with no added behaviour; callers configure and show it through the inherited
 * API.
 */
package dialog;

import android.app.ProgressDialog;
import android.content.Context;

/** The app's progress dialog. */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
