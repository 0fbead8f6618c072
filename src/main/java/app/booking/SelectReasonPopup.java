/*
 * Builds a focusable drop-down PopupWindow holding a list of seven fixed reason labels, with
 * "Select Reason" at position 0. The constructor builds the view, the list and the
 * SelectReasonAdapter once. show() copies the current selection into the adapter, refreshes it so
 * the matching row is highlighted, and opens the popup below an anchor view. Item clicks go to
 * whatever listener setItemClickListener attached.
 */
package app.booking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obretor.commuter.R;
import com.obretor.commuter.models.LabelledFlag;

import java.util.ArrayList;
import java.util.List;

public class SelectReasonPopup {

    private Context context;
    private PopupWindow popup;
    List<LabelledFlag> reasons;
    String selectedItem;
    SelectReasonAdapter adapter;

    public SelectReasonPopup(Context context, String selectedItem) {
        this.context = context;
        this.selectedItem = selectedItem;
        buildPopup();
    }

    private void buildPopup() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the WRAP_CONTENT size given to the PopupWindow below decides
        // its dimensions.
        View view = inflater.inflate(R.layout.select_reason_dropdown, null);
        reasons = new ArrayList<>();
        reasons.add(new LabelledFlag("Select Reason", false));
        reasons.add(new LabelledFlag("Found a better deal", false));
        reasons.add(new LabelledFlag("Not travelling anymore", false));
        reasons.add(new LabelledFlag("Rescheduling", false));
        reasons.add(new LabelledFlag("Decided not to travel with ExampleTransit", false));
        reasons.add(new LabelledFlag("My trip was modified and I cannot travel with the new itinerary", false));
        reasons.add(new LabelledFlag("Others", false));

        Log.d("SelectReasonPopup", "selectedItem: "+selectedItem);
        // Built on the application context rather than the given one; the adapter only inflates
        // rows and sets text and backgrounds with it.
        adapter = new SelectReasonAdapter(context.getApplicationContext(), reasons, selectedItem);

        ListView listView = view.findViewById(R.id.spinner_list);
        listView.setAdapter(adapter);

        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener clickListener) {
        // Looks up the same ListView that buildPopup placed in the popup's content view.
        ListView listView = popup.getContentView().findViewById(R.id.spinner_list);
        listView.setOnItemClickListener(clickListener);
    }

    public void setSelectedItem(String selectedItem) {
        // Updates only this field; the adapter is not told, and the next show() overwrites the
        // field with its own argument.
        this.selectedItem = selectedItem;
    }

    public void show(View anchor, String selectedItem) {
        this.selectedItem = selectedItem;
        adapter.setSelectedItem(selectedItem);
        adapter.notifyDataSetChanged();
        popup.showAsDropDown(anchor);
    }
}
