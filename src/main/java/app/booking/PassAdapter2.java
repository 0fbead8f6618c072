/*
 * Shows at most three pass plans in a RecyclerView and reports the chosen one through a
 * ResultCallback. Binding builds the name, benefit, savings and buy texts from a PassModel and
 * string resources. It then picks a usage line and a background by position and wires the buy
 * button to hand that PassModel to selectionListener.onResult.
 */
package app.booking;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obretor.commuter.R;
import com.obretor.commuter.models.PassModel;
import com.obretor.commuter.models.ResultCallback;

import java.util.ArrayList;
import java.util.Locale;

public class PassAdapter2 extends RecyclerView.Adapter<PassAdapter2.PassViewHolder> {

    private ArrayList<PassModel> passes;
    private Context context;
    public ResultCallback selectionListener;

    /**
     * The list is kept as given; getItemCount never reads past its first three entries.
     */
    public PassAdapter2(ArrayList<PassModel> passes, Context context, ResultCallback selectionListener) {
        this.context = context;
        this.passes = passes;
        this.selectionListener = selectionListener;
    }

    @Override
    public void onBindViewHolder(@NonNull PassAdapter2.PassViewHolder holder, int position) {

        final PassModel pass = passes.get(position);
        holder.nameText.setText(pass.getName());

        // The doubled percent sign prints a literal %, so a benefit of 20 gives "20% " followed by
        // the benefit string. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        String benefitString = String.format(Locale.ENGLISH,"%d%% %s", pass.getBenefitPercent(), context.getString(R.string.ss_pass_benefit));
        holder.benefitText.setText(benefitString);

        // Built as the save-on text, the ride count and the rides text, then in brackets a dollar
        // sign, the price per ride and the per-ride text, then the duration text. For 10 rides at
        // 5 the middle reads "10 <rides> ($5 <per ride>)". Both numbers go through %d, so their
        // getters must return integer types or String.format throws.
        String priceString = String.format(Locale.ENGLISH,"%s %d %s ($%d %s) %s", context.getString(R.string.ss_save_on),
                pass.getRideCount(), context.getString(R.string.ss_rides), pass.getPricePerRide(), context.getString(R.string.ss_per_ride),
                context.getString(R.string.ss_pass_duration)
        );
        holder.priceText.setText(priceString);

        // The price is appended straight after the buy-only text through %s, with no separator.
        String buyString = String.format(Locale.ENGLISH,"%s%s", context.getString(R.string.ss_pass_buy_only), pass.getPrice());
        holder.buyButton.setText(buyString);

        // Positions 0 and 2 and above hide the recommended label. Only position 1 shows it
        // and gets the yellow plan card background.
        if(position==0) {
            holder.usageText.setText(context.getString(R.string.perfect_for));
            holder.recommendedText.setVisibility(View.GONE);
            holder.container.setBackground(holder.defaultBackground);
        } else if (position == 1) {
            holder.usageText.setText(context.getString(R.string.perfect_for_frequent));
            holder.recommendedText.setVisibility(View.VISIBLE);
            holder.container.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.yellow_plan_card));
        }
        else {
            holder.usageText.setText(context.getString(R.string.perfect_for_super));
            holder.recommendedText.setVisibility(View.GONE);
            holder.container.setBackground(holder.defaultBackground);
        }

        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the PassModel captured for this binding, so a recycled row reports the
                // plan it currently shows.
                selectionListener.onResult(pass);
            }
        });

    }

    @NonNull
    @Override
    public PassAdapter2.PassViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem = layoutInflater.inflate(R.layout.ss_pass_item, parent, false);
        PassAdapter2.PassViewHolder vh = new PassAdapter2.PassViewHolder(listItem);
        return vh;
    }

    @Override
    public int getItemCount() {
        // Caps the count at three even when more passes are supplied; for example, five passes
        // show positions 0 to 2.
        return Math.min(passes.size(), 3);
    }

    public class PassViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, benefitText, priceText, usageText, recommendedText;
        public Button buyButton;
        public LinearLayout container;
        private Drawable defaultBackground;
        public PassViewHolder(@NonNull View itemView) {
            super(itemView);
            buyButton = itemView.findViewById(R.id.buy_ss_button);
            nameText = itemView.findViewById(R.id.ss_pass_name_tv);
            priceText = itemView.findViewById(R.id.ss_pass_price_tv);
            benefitText = itemView.findViewById(R.id.ss_pass_benefit_tv);
            usageText = itemView.findViewById(R.id.ss_pass_usage_tv);
            container = itemView.findViewById(R.id.ss_pass_view);
            // Keeps the layout's own background so rows at positions 0 and 2 can undo the yellow
            // card that a recycled row got at position 1.
            defaultBackground = container.getBackground();
            recommendedText = itemView.findViewById(R.id.ss_pass_recommended_tv);
        }
    }

}
