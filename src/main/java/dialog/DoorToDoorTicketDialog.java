/*
 * Shows a title-less dialog with three lines of text about a shared ride to or from the bus stop.
 * The departure and arrival modes given at construction choose the text. onCreate sets the layout
 * and then binds the views, so the text is filled in once, when the dialog is first created. The
 * cancel image only dismisses the dialog.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.obretor.commuter.R;
import com.obretor.commuter.widget.CustomTextView;

public class DoorToDoorTicketDialog extends Dialog {

    public Activity activity;
    private CustomTextView firstText, secondText, thirdText;
    private ImageView cancelButton;
    /**
     * Mode values that bindViews compares against 1; the departure mode is checked first and takes
     * precedence.
     */
    private int departureMode, arrivalMode;

    public DoorToDoorTicketDialog(Activity a, int departureMode, int arrivalMode) {
        super(a);
        this.activity = a;
        this.departureMode = departureMode;
        this.arrivalMode = arrivalMode;
    }

    /**
     * Must run after setContentView, because findViewById searches the dialog's inflated layout.
     */
    private void bindViews() {
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        firstText = (CustomTextView) findViewById(R.id.tv_text1);
        secondText = (CustomTextView) findViewById(R.id.tv_text2);
        thirdText = (CustomTextView) findViewById(R.id.tv_text3);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Departure mode 1 wins even when arrivalMode is also 1. If neither mode is 1, all three
        // views keep whatever text the layout defines.
        if (departureMode == 1) {

            firstText.setText("On trip day, a shared ride will pick you up and drive you to the Seneca Street bus stop. ");
            secondText.setText("You'll arrive 10-15 mins before the bus is scheduled to depart and the bus will never leave without you. ");
            thirdText.setText("Book your ride from the confirmation screen when you buy the bus ticket.");
        } else {
            if (arrivalMode == 1) {
                firstText.setText("When you arrive at the Seneca street bus stop, a shared ride will be waiting to drive you the rest of the way to your destination.");
                secondText.setText("You can stop being the person stuck waiting for a taxi.");
                thirdText.setText("Just book your ride from the confirmation screen when you buy the bus ticket.");
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_d_to_d_ticket);
        bindViews();
    }
}
