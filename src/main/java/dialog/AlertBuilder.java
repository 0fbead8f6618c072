/*
 * Wraps AlertDialog.Builder in setters that return this subclass, so calls chain and end in
 * display or showAlert. The two action setters turn an Intent into a click listener through
 * launcher. The other setters and both show methods pass straight to the inherited builder.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The app's alert dialog builder. A button given a null listener or Intent just closes the
 * dialog; a button given an Intent starts it.
 */
public class AlertBuilder extends AlertDialog.Builder {

    public AlertBuilder(Context context) {
        super(context);
    }

    /**
     * setOkButton and setConfirmButton both set the positive button, so whichever is called last
     * decides its text and listener.
     */
    public AlertBuilder setOkButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
        return this;
    }

    public AlertBuilder setConfirmButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
        return this;
    }

    public AlertBuilder setPositiveAction(int textId, Intent intent) {
        setPositiveButton(textId, launcher(intent));
        return this;
    }

    public AlertBuilder setNegativeAction(int textId, Intent intent) {
        setNegativeButton(textId, launcher(intent));
        return this;
    }

    public AlertDialog display() {
        return show();
    }

    public AlertDialog showAlert() {
        return show();
    }

    private DialogInterface.OnClickListener launcher(final Intent intent) {
        if (intent == null) {
            return null;
        }
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intent is started with the builder's context, and the dialog then closes as
                // it does after any AlertDialog button.
                getContext().startActivity(intent);
            }
        };
    }
}
