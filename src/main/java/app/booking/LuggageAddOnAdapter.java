/*
 * Lists luggage add-ons in one of three row styles and lets the user change quantities, writing
 * every change straight into the model objects. When rescheduled is set, every row is a read-only
 * summary. Otherwise auto-selected items get a free-luggage row and the rest get a priced add-on
 * row with discount details. Click handlers update the model, refresh the row and report to the
 * listener: free rows report only the item, while add-on rows also report the summed discounted
 * price of all rows. Removals delete entries from the list passed in by the caller.
 */
package app.booking;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obretor.commuter.R;
import com.obretor.commuter.models.LuggageAddOnListener;
import com.obretor.commuter.models.LuggageAddOnModel;

import app.util.AppUtils;

import java.util.List;

public class LuggageAddOnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final List<LuggageAddOnModel> addOns;
	private final Context context;
	/**
	 * Multiplied by each free item's per-passenger limit to cap that item's quantity.
	 */
	private int maxQuantity;
	private boolean editable;
	private boolean rescheduled = false;
	public LuggageAddOnListener listener;

	public LuggageAddOnAdapter(Context context, List<LuggageAddOnModel> addOns,
							   LuggageAddOnListener listener, boolean editable, boolean rescheduled, int maxQuantity) {
		this.context = context;
		this.addOns = addOns;
		this.listener = listener;
		this.editable = editable;
		this.rescheduled = rescheduled;
		this.maxQuantity = maxQuantity;
	}

	@Override
	public int getItemCount() {
		return addOns.size();
	}

	/**
	 * Every row is view type 2 when rescheduled; otherwise 0 marks auto-selected items and 1 marks
	 * the rest. onCreateViewHolder checks the same flag first, so the two stay consistent.
	 */
	@Override
	public int getItemViewType(int position) {
		if(rescheduled){
			return 2;
		}
		return addOns.get(position).isAutoSelect() ? 0 : 1;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		LuggageAddOnModel addOn = addOns.get(position);
		if (holder instanceof FreeLuggageViewHolder) {
			FreeLuggageViewHolder vh = (FreeLuggageViewHolder) holder;
			vh.descriptionText.setText(addOn.getDescription());
			vh.quantityText.setText(String.valueOf(addOn.getQuantity()));
			String costText = addOn.getCurrency() + AppUtils.formatAmount(addOn.getPrice());
			vh.costText.setText(costText);
			// A zero quantity shows the empty checkbox; any positive quantity shows it checked.
			if (addOn.getQuantity() == 0) {
				vh.checkboxIcon.setImageResource(R.drawable.luggage_un_check_box);
				vh.quantityText.setText(String.valueOf(addOn.getQuantity()));
			} else {
				vh.checkboxIcon.setImageResource(R.drawable.luggage_check_box);
			}
			vh.plusIcon.setOnClickListener(v -> {
				int qty = addOn.getQuantity();
				// The cap scales with maxQuantity: a per-passenger limit of 1 and a maxQuantity of
				// 3 allow up to 3.
				int max = addOn.getMaxPerPax() * maxQuantity;
				if (qty < max) {
					qty++;
					addOn.setQuantity(qty);
					// The position is read at click time rather than captured at bind, since the
					// row may have moved since it was bound.
					notifyItemChanged(holder.getAdapterPosition());
					listener.onLuggageAddOnChanged(addOn, true, editable);
				}
			});
			vh.minusIcon.setOnClickListener(v -> {
				int qty = addOn.getQuantity();
				// Free items may drop to zero, unlike priced add-ons, whose floor is one.
				if (qty > 0) {
					qty--;
					addOn.setQuantity(qty);
					notifyItemChanged(holder.getAdapterPosition());
					listener.onLuggageAddOnChanged(addOn, false, editable);
				}
			});
		} else if (holder instanceof AddOnLuggageViewHolder) {
			AddOnLuggageViewHolder vh = (AddOnLuggageViewHolder) holder;
			vh.descriptionText.setText(addOn.getName());
			String costText = addOn.getCurrency() + AppUtils.formatAmount(addOn.getDiscountedPrice());
			Glide.with(context).load(addOn.getIconUrl())
					.apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.luggage_icon).error(R.drawable.luggage_icon))
					.into(vh.iconView);
			// Cost text of four or more characters switches to the alternate quantity controls and
			// drops the cost view's end margin.
			if(costText.length() > 3 ){
				vh.quantityLayout.setVisibility(View.GONE);
				vh.longQuantityLayout.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)  vh.costText.getLayoutParams();
				// On first use the layout's own end margin is saved in the tag, so the short
				// branch can restore it when this recycled view later shows a short price.
				if (vh.costText.getTag() == null) {
					vh.costText.setTag(params.getMarginEnd());
				}
				params.setMarginEnd(0);
				vh.costText.setLayoutParams(params);
				vh.longQuantityText.setText(String.valueOf(addOn.getQuantity()));
				vh.longPlusIcon.setOnClickListener(v -> {
					int qty = addOn.getQuantity();
					// The cap here is the per-passenger limit alone, not scaled by maxQuantity as
					// it is for free items.
					if (qty < addOn.getMaxPerPax()) {
						qty++;
						addOn.setQuantity(qty);
						// Price and tax are rebuilt from the unit values rather than stepped up,
						// so they cannot drift: a unit price of 4.0 at quantity 3 gives 12.0.
						addOn.setDiscountedPrice(addOn.getOriginalDiscountedPrice() * qty);
						addOn.setTax(addOn.getOriginalTax() * qty);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							// The total covers every row in the list; below API 24 the listener is
							// not called, though the model and the row still change.
							double total = addOns.stream().mapToDouble(LuggageAddOnModel::getDiscountedPrice).sum();
							listener.onLuggageAddOnSelected(total, addOn, true, false, editable);
						}
						notifyItemChanged(holder.getAdapterPosition());
					}
				});
				vh.longMinusIcon.setOnClickListener(v -> {
					int qty = addOn.getQuantity();
					// The floor is one; taking the item out goes through the remove icon instead.
					if (qty > 1) {
						qty--;
						addOn.setQuantity(qty);
						addOn.setDiscountedPrice(addOn.getOriginalDiscountedPrice() * qty);
						addOn.setTax(addOn.getOriginalTax() * qty);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							double total = addOns.stream().mapToDouble(LuggageAddOnModel::getDiscountedPrice).sum();
							listener.onLuggageAddOnSelected(total, addOn, false, false, editable);
						}
						notifyItemChanged(holder.getAdapterPosition());
					}
				});
			} else {
				vh.quantityLayout.setVisibility(View.VISIBLE);
				vh.longQuantityLayout.setVisibility(View.GONE);
				// Restores the margin only if one was saved earlier; a fresh view keeps its layout
				// margin.
				if (vh.costText.getTag() instanceof Integer) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.costText.getLayoutParams();
					params.setMarginEnd((Integer) vh.costText.getTag());
					vh.costText.setLayoutParams(params);
				}
				vh.quantityText.setText(String.valueOf(addOn.getQuantity()));
				vh.plusIcon.setOnClickListener(v -> {
					int qty = addOn.getQuantity();
					if (qty < addOn.getMaxPerPax()) {
						qty++;
						addOn.setQuantity(qty);
						addOn.setDiscountedPrice(addOn.getOriginalDiscountedPrice() * qty);
						addOn.setTax(addOn.getOriginalTax() * qty);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							double total = addOns.stream().mapToDouble(LuggageAddOnModel::getDiscountedPrice).sum();
							listener.onLuggageAddOnSelected(total, addOn, true, false, editable);
						}
						notifyItemChanged(holder.getAdapterPosition());
					}
				});
				vh.minusIcon.setOnClickListener(v -> {
					int qty = addOn.getQuantity();
					if (qty > 1) {
						qty--;
						addOn.setQuantity(qty);
						addOn.setDiscountedPrice(addOn.getOriginalDiscountedPrice() * qty);
						addOn.setTax(addOn.getOriginalTax() * qty);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							double total = addOns.stream().mapToDouble(LuggageAddOnModel::getDiscountedPrice).sum();
							listener.onLuggageAddOnSelected(total, addOn, false, false, editable);
						}
						notifyItemChanged(holder.getAdapterPosition());
					}
				});
			}

			vh.costText.setText(costText);

			String percent = AppUtils.formatAmount(addOn.getDiscountPercentage()) + "%off";
			vh.discountText.setText(percent);
			String times = addOn.getQuantity() + "X";
			vh.timesText.setText(times);
			String saving = addOn.getCurrency() + AppUtils.formatAmount(addOn.getDiscount());
			String savingText = "You saved " + saving;
			vh.savedPriceText.setText(savingText);
			String prevPrice = addOn.getCurrency() + AppUtils.formatAmount(addOn.getPrice());
			String prevPriceText = "Previous price " + prevPrice;

			SpannableString spanString = new SpannableString(prevPriceText);
			// The strikethrough covers only the amount, not the "Previous price " label; indexOf
			// locates the amount after that prefix.
			int start = prevPriceText.indexOf(prevPrice);
			int end = start + prevPrice.length();
			spanString.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			vh.previousPriceText.setText(spanString);

			// A zero discount hides all four discount views; the else branch has to make them
			// visible again because views are recycled.
			if(addOn.getDiscount() == 0) {
				vh.previousPriceText.setVisibility(View.GONE);
				vh.savedPriceText.setVisibility(View.GONE);
				vh.discountText.setVisibility(View.GONE);
				vh.discountLayout.setVisibility(View.GONE);
			} else {
				vh.previousPriceText.setVisibility(View.VISIBLE);
				vh.savedPriceText.setVisibility(View.VISIBLE);
				vh.discountText.setVisibility(View.VISIBLE);
				vh.discountLayout.setVisibility(View.VISIBLE);
			}

			vh.infoIcon.setOnClickListener(v -> listener.onErrorMessage(addOn.getDescription()));
			vh.removeIcon.setOnClickListener(v -> {
				// NO_POSITION means the row no longer belongs to the adapter, such as during a
				// removal, so a late click is ignored.
				int removePosition = holder.getAbsoluteAdapterPosition();
				if (removePosition == RecyclerView.NO_POSITION) {
					return;
				}
				// Removes the entry from the caller's list itself; notifyDataSetChanged then
				// rebinds every row, so the click handlers pick up the shifted items.
				addOns.remove(removePosition);
				notifyDataSetChanged();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					double total = addOns.stream().mapToDouble(LuggageAddOnModel::getDiscountedPrice).sum();
					// The total is summed after the removal and excludes the removed item, which
					// is still passed to the listener as the changed one.
					listener.onLuggageAddOnSelected(total, addOn, false, true, editable);
				}
			});
		} else {
			// Reached only for rescheduled rows, since the other two holder types are checked
			// above.
			RescheduledAddOnViewHolder vh = (RescheduledAddOnViewHolder) holder;
			vh.descriptionText.setText(addOn.getName());
			String times = addOn.getQuantity() + "X";
			vh.quantityText.setText(times);
			String costText = addOn.getCurrency() + AppUtils.formatAmount(addOn.getDiscountedPrice());
			vh.costText.setText(costText);
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if(rescheduled){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rescheduled_selected_add_ons, parent, false);
			return new RescheduledAddOnViewHolder(v);
		}
		if (viewType == 0) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.free_luggage_item, parent, false);
			return new FreeLuggageViewHolder(v);
		} else {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_add_on_luggage_item, parent, false);
			return new AddOnLuggageViewHolder(v);
		}
	}

	/**
	 * Row for auto-selected items: description, unit cost, quantity with plus and minus controls,
	 * and a checkbox showing whether any are chosen.
	 */
	public static class FreeLuggageViewHolder extends RecyclerView.ViewHolder {

		public TextView quantityText, descriptionText, costText;
		public ImageView plusIcon, minusIcon, checkboxIcon;

		public FreeLuggageViewHolder(@NonNull View itemView) {
			super(itemView);
			descriptionText = itemView.findViewById(R.id.free_luggage_description_tv);
			costText = itemView.findViewById(R.id.free_luggage_cost_tv);
			quantityText = itemView.findViewById(R.id.free_luggage_quantity_tv);

			plusIcon = itemView.findViewById(R.id.plus_icon_iv);
			minusIcon = itemView.findViewById(R.id.minus_icon_iv);
			checkboxIcon = itemView.findViewById(R.id.free_checkbox_iv);
		}
	}

	/**
	 * Holds two sets of quantity controls, a normal one and a long one; binding shows only one of
	 * them, chosen by the length of the cost text.
	 */
	public static class AddOnLuggageViewHolder extends RecyclerView.ViewHolder {

		public TextView quantityText, descriptionText, costText, timesText, discountText,
				previousPriceText, savedPriceText, longQuantityText;
		public LinearLayout discountLayout, quantityLayout,longQuantityLayout;
		public ImageView plusIcon, minusIcon, infoIcon, removeIcon, iconView, longPlusIcon, longMinusIcon;

		public AddOnLuggageViewHolder(@NonNull View itemView) {
			super(itemView);
			timesText = itemView.findViewById(R.id.luggage_times_tv);
			descriptionText = itemView.findViewById(R.id.luggage_description_tv);
			discountText = itemView.findViewById(R.id.luggage_discount_tv);
			previousPriceText = itemView.findViewById(R.id.luggage_previous_price_tv);
			savedPriceText = itemView.findViewById(R.id.luggage_saved_price_tv);
			costText = itemView.findViewById(R.id.luggage_cost_tv);
			quantityText = itemView.findViewById(R.id.luggage_quantity_tv);
			discountLayout = itemView.findViewById(R.id.luggage_discount_ll);
			infoIcon = itemView.findViewById(R.id.luggage_info_imageview);
			removeIcon = itemView.findViewById(R.id.remove_luggage_IV);
			plusIcon = itemView.findViewById(R.id.plus_icon_iv);
			minusIcon = itemView.findViewById(R.id.minus_icon_iv);
			iconView = itemView.findViewById(R.id.icon_luggage_IV);
			quantityLayout = itemView.findViewById(R.id.qty_plus_minus_ll);
			longQuantityLayout = itemView.findViewById(R.id.long_qty_plus_minus_ll);
			longPlusIcon = itemView.findViewById(R.id.long_plus_icon_iv);
			longMinusIcon = itemView.findViewById(R.id.long_minus_icon_iv);
			longQuantityText = itemView.findViewById(R.id.long_luggage_quantity_tv);

		}
	}

	/**
	 * Read-only summary row used for every item when rescheduled, showing the name, an "NX"
	 * quantity and the cost.
	 */
	public static class RescheduledAddOnViewHolder extends RecyclerView.ViewHolder {

		public TextView quantityText, descriptionText, costText;
		public ImageView iconView;


		public RescheduledAddOnViewHolder(@NonNull View itemView) {
			super(itemView);
			quantityText = itemView.findViewById(R.id.reschedule_luggage_times_tv);
			descriptionText = itemView.findViewById(R.id.reschedule_luggage_description_tv);
			iconView = itemView.findViewById(R.id.reschedule_icon_luggage_IV);
			costText = itemView.findViewById(R.id.reschedule_luggage_cost_tv);
		}

	}
}
