/*
 * Supplies rows for a list of reason labels and marks the row whose label equals the stored
 * selectedItem with a selector background. The selection is a label string; after setSelectedItem
 * the list must be refreshed for the marking to move.
 */
package app.booking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obretor.commuter.R;
import com.obretor.commuter.models.LabelledFlag;

import java.util.List;

public class SelectReasonAdapter extends BaseAdapter {
    private Context context;
    private List<LabelledFlag> reasons;
    String selectedItem = "";
    private LayoutInflater inflater;

    public SelectReasonAdapter(Context context, List<LabelledFlag> reasons, String selectedItem) {
        this.context = context;
        this.reasons = reasons;
        // The inflater is created once here and reused by every getView call.
        inflater = LayoutInflater.from(context);
        this.selectedItem = selectedItem;
        Log.d("SelectReasonAdapter", "selectedItem: "+selectedItem);
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return reasons.size();
    }

    @Override
    public Object getItem(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reasons_spinner, parent,false);
        }
        LabelledFlag reason = reasons.get(position);
        TextView text = convertView.findViewById(R.id.reason);
        text.setText(reason.getLabel());
        // Matching is by exact label text, and selectedItem must not be null since equals is
        // called on it.
        if(getSelectedItem().equals(reason.getLabel())) {
            convertView.setBackgroundResource(R.drawable.spinner_item_selector);
        } else {
            // Resource 0 clears the background, which a reused row may still carry from a selected
            // label.
            convertView.setBackgroundResource(0);
        }

        return convertView;
    }

}
