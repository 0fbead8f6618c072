/*
 * Shows a read-only list of acquired luggage items in a RecyclerView, with one row per list entry
 * showing name, quantity, cost and an icon. Rows use the rescheduled add-on layout, and the view
 * holder looks up its four views once. onBindViewHolder then fills them from the entry at that
 * position. The cost shown is either the unit amount or the amount times the quantity, depending
 * on a flag fixed at construction, and is prefixed by the currency symbol.
 */
package app.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obretor.commuter.R;
import com.obretor.commuter.models.AcquiredLuggage;

import app.util.AppUtils;

import java.util.List;

public class AcquiredLuggageAdapter extends RecyclerView.Adapter<AcquiredLuggageAdapter.AcquiredLuggageViewHolder> {

	private final List<AcquiredLuggage> acquiredLuggages;
	private final Context context;
	private boolean multiplyByQuantity = false;
	/**
	 * Stays null when the three-argument constructor is used; onBindViewHolder then falls back to
	 * "$" for every row.
	 */
	private String currencySymbol;

	public AcquiredLuggageAdapter(List<AcquiredLuggage> acquiredLuggages, Context context, boolean multiplyByQuantity) {
		this.context = context;
		this.acquiredLuggages = acquiredLuggages;
		this.multiplyByQuantity = multiplyByQuantity;
	}

	@NonNull
	@Override
	public AcquiredLuggageAdapter.AcquiredLuggageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rescheduled_selected_add_ons, parent, false);
		return new AcquiredLuggageAdapter.AcquiredLuggageViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull AcquiredLuggageAdapter.AcquiredLuggageViewHolder holder, int position) {
		AcquiredLuggage addOn = acquiredLuggages.get(position);
		holder.descriptionText.setText(addOn.getName());
		// A quantity of 2 renders as "2X".
		holder.quantityText.setText(String.format("%sX", addOn.getQuantity()));
		String symbol = currencySymbol;
		if (symbol == null)
			symbol = "$";

		// With multiplyByQuantity set, quantity 3 and amount 4.5 are formatted as the single
		// product 13.5; without it only the unit amount 4.5 is formatted, whatever the quantity.
		String costText = multiplyByQuantity ? symbol + AppUtils.formatAmount(addOn.getQuantity() * addOn.getAmt()) : symbol + AppUtils.formatAmount(addOn.getAmt());

		holder.costText.setText(costText);

		// Glide shows the bundled luggage icon while the image loads and keeps it if the URL fails
		// to load.
		Glide.with(context).load(addOn.getIconUrl())
				.apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.luggage_icon).error(R.drawable.luggage_icon))
				.into(holder.iconView);
	}

	@Override
	public int getItemCount() {
		return acquiredLuggages.size();
	}

	// Constructor with a custom currency symbol
	public AcquiredLuggageAdapter(List<AcquiredLuggage> acquiredLuggages, Context context, boolean multiplyByQuantity, String currencySymbol) {
		this.context = context;
		this.acquiredLuggages = acquiredLuggages;
		this.multiplyByQuantity = multiplyByQuantity;
		this.currencySymbol = currencySymbol;
	}

	/**
	 * Holds the four views of one row so that binding does not repeat the findViewById lookups.
	 */
	static class AcquiredLuggageViewHolder extends RecyclerView.ViewHolder {

		public TextView quantityText, descriptionText, costText;
		public ImageView iconView;


		public AcquiredLuggageViewHolder(@NonNull View itemView) {
			super(itemView);
			quantityText = itemView.findViewById(R.id.reschedule_luggage_times_tv);
			descriptionText = itemView.findViewById(R.id.reschedule_luggage_description_tv);
			iconView = itemView.findViewById(R.id.reschedule_icon_luggage_IV);
			costText = itemView.findViewById(R.id.reschedule_luggage_cost_tv);
		}

	}
}
