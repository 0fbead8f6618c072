/*
 * Supplies rows for a list or spinner of luggage add-ons, each showing the add-on's name and, when
 * it has an icon URL, an image loaded with Glide.
 */
package app.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obretor.commuter.R;
import com.obretor.commuter.models.LuggageAddOnModel;

import java.util.List;

/**
 * Luggage Add on Adapter
 *
 */

public class LuggageAddOnAdapter2 extends BaseAdapter {
    private final List<LuggageAddOnModel> addOns;
    private final Context context;


    public LuggageAddOnAdapter2(Context context, List<LuggageAddOnModel> addOns) {
        this.context = context;
        this.addOns = addOns;
    }

    @Override
    public int getCount() {
        return addOns.size();
    }

    @Override
    public Object getItem(int position) {
        return addOns.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches the same add-on only while the list
        // order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is passed in and inflates a new one only otherwise.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_add_on_spinner_item, parent,false);
        }
        LuggageAddOnModel addOn = addOns.get(position);
        ImageView icon = convertView.findViewById(com.obretor.commuter.R.id.image);

        TextView label = convertView.findViewById(com.obretor.commuter.R.id.text);

        // Visibility is set in both branches because a reused row may still carry the state of an
        // earlier add-on; a null or empty URL hides the image.
        if(addOn.getIconUrl()!=null && !addOn.getIconUrl().isEmpty()) {
            icon.setVisibility(View.VISIBLE);
            Glide.with(context).load(addOn.getIconUrl())
                    .placeholder(R.drawable.luggage_icon)
                    .error(R.drawable.luggage_icon)
                    .into(icon);
        } else {
            icon.setVisibility(View.GONE);
        }
        label.setText(addOn.getName());
        return convertView;
    }
}
