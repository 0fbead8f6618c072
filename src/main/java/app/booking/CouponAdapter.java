/*
 * Shows a list of coupon items, each with its code, its title and two buttons. Binding fills the
 * text views from the ContentItem at that position and attaches fresh click listeners that capture
 * that item. The details button starts one of two detail activities keyed by the item's uuid. The
 * copy button puts the code on the clipboard, shows a toast and then reports the copy to two
 * analytics services through copyCouponCode. The Context given to the constructor is used for
 * starting activities, for the clipboard and toasts, and for resource strings.
 */
package app.booking;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.CouponDetail;
import com.obretor.commuter.activity.VoucherDetail;
import com.obretor.commuter.models.ContentItem;
import com.obretor.commuter.webservices.AppController;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> implements View.OnClickListener {

    private ArrayList<ContentItem> coupons;
    private Context context;
    Boolean copyEnabled = true;
    AppUtils helper = new AppUtils();
    FirebaseAnalytics analytics;

    /**
     * Keeps the given list itself, so the list must be non-null and its positions must match what
     * the RecyclerView was last told; the analytics instance is used later only in copyCouponCode.
     */
    public CouponAdapter(ArrayList<ContentItem> coupons, Context context, FirebaseAnalytics analytics) {
        this.coupons = coupons;
        this.context = context;
        this.analytics = analytics;
    }

    /**
     * Caches the row's views once per inflated row so binding does not repeat findViewById.
     */
    public class CouponViewHolder extends RecyclerView.ViewHolder {
        public TextView codeText, metadataText, copyButton, detailsButton;
        public LinearLayout bottomLayout;
        public CouponViewHolder(@NonNull View itemView) {
            super(itemView);
            bottomLayout = itemView.findViewById(R.id.bottom_layout);
            codeText = itemView.findViewById(R.id.coupon_code);
            metadataText = itemView.findViewById(R.id.coupon_metadata);
            copyButton = itemView.findViewById(R.id.copy_code);
            detailsButton = itemView.findViewById(R.id.see_details);
        }
    }



    @Override
    public void onBindViewHolder(@NonNull CouponViewHolder holder, int position) {
        ContentItem coupon = coupons.get(position);

        holder.codeText.setText(coupon.getCode());
        holder.metadataText.setText(coupon.getTitle());
        // Listeners are replaced on every bind and close over this call's coupon, so a recycled
        // row always acts on the item it currently shows.
        holder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uuid = coupon.getUuid();
                Intent intent;
                // A getIsVoucher value of 0 opens CouponDetail; any other value, for example 1,
                // opens VoucherDetail.
                if (coupon.getIsVoucher() == 0){
                    intent = new Intent(getContext(CouponAdapter.this), CouponDetail.class);
                }
                else{
                    intent = new Intent(getContext(CouponAdapter.this), VoucherDetail.class);
                }
                // The detail screen receives only the uuid, under the key uuid_id.
                intent.putExtra("uuid_id", uuid);
                getContext(CouponAdapter.this).startActivity(intent);
            }
        });
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception in these steps ends the handler silently, so the toast and the
                // analytics event happen only after the clipboard write succeeds.
                try {
                    String text = coupon.getCode();

                    ClipboardManager clipboard = (ClipboardManager) getContext(CouponAdapter.this).getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Code copied", text);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getContext(CouponAdapter.this), "Code copied on clipboard ", Toast.LENGTH_SHORT).show();

                    copyCouponCode(text);

                } catch (Exception e) {

                }
            }
        });
    }

    @NonNull
    @Override
    public CouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem = layoutInflater.inflate(R.layout.coupon_item_layout, parent, false);
        CouponViewHolder vh = new CouponViewHolder(listItem);
        return vh;
    }


    @Override
    public int getItemCount() {
        return coupons.size();
    }

    /**
     * Static accessor that the anonymous listeners use to reach the adapter's Context.
     */
    static Context getContext(final CouponAdapter adapter) {
        return adapter.context;
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Sends the copied code to Firebase Analytics and to cleverTap.pushEvent under the same event name
     * from resources. Exceptions from either call are dropped.
     */
    void copyCouponCode(String code) {

        try {
            Map<String, Object> payload = new HashMap<String, Object>();
            Bundle params = new Bundle();

            payload.put("coupon_code", code);
            params.putString("coupon_code", code);
            analytics.logEvent(context.getString(R.string.analytics_copy_coupon_code), params);

            AppController.getInstance().cleverTap.pushEvent(context.getString(R.string.analytics_copy_coupon_code), payload);


        } catch (Exception e) {

        }


    }
}
