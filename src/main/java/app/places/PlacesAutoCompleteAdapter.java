/*
 * Backs an autocomplete text field with place predictions. Its Filter calls PlacesApi.autocomplete
 * on the filter's worker thread and then swaps in the returned list of "description####place_id"
 * strings. getView shows only the description, while getItem returns the full string, place id
 * included.
 */
package app.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obretor.commuter.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesAutoCompleteAdapter extends BaseAdapter implements Filterable {

	private final PlacesApi placesApi;
	private List<String> predictions = new ArrayList<>();
	private Context context;

	public PlacesAutoCompleteAdapter(Context context) {
		this.context = context;
		this.placesApi = new PlacesApi();
	}

	@Override
	public String getItem(int position) {
		return predictions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable across result lists.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row only when no recycled view is passed in.
			convertView = inflater.inflate(R.layout.item_auto_complete_list, parent, false);
		}
		// Show only the description part of "description####place_id"
		if (getItem(position).contains("####"))
			((TextView) convertView.findViewById(R.id.item_auto_complete_list_tv)).setText(getItem(position).split("####")[0]);
		else
			((TextView) convertView.findViewById(R.id.item_auto_complete_list_tv)).setText(getItem(position));
		return convertView;
	}

	@Override
	public int getCount() {
		// predictions can be null, because publishResults assigns the result of autocomplete,
		// which is null on failure.
		return (predictions == null || predictions.isEmpty()) ? 0 : predictions.size();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint != null) {
					// Filter runs performFiltering on a worker thread, so the network call stays
					// off the main thread; predictions is replaced in publishResults.
					List<String> found = placesApi.autocomplete(constraint.toString());
					// values is set even when the list is null or empty; count then stays at its
					// default of 0.
					results.values = found;
					if (found != null && !found.isEmpty()) {
						results.count = found.size();
					}
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A count above 0 means a non-empty list, which becomes the new predictions.
				if (results != null && results.count > 0) {
					predictions = (List<String>) results.values;
					notifyDataSetChanged();
				} else {
					// With no results but a non-null constraint, predictions becomes the null or
					// empty value, so getCount returns 0. A null constraint keeps the old list.
					if (constraint != null && results != null)
						predictions = (List<String>) results.values;
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
