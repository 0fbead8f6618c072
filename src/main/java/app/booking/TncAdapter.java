/*
 * Shows a list of terms-and-conditions strings in a RecyclerView, one text row per string, using
 * an inflater created once from the given Context.
 */
package app.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obretor.commuter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for terms and conditions list items.
 */

public class TncAdapter extends RecyclerView.Adapter<TncAdapter.TncViewHolder>{
    private final List<String> items;
    private final LayoutInflater inflater;


    /**
     * The list is held as given rather than copied, so later changes need a notify call on this
     * adapter to appear.
     */
    public TncAdapter(Context context, ArrayList<String> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(@NonNull TncViewHolder holder, int position) {
    String text = items.get(position);
    holder.tncText.setText(text);
    }

    @NonNull
    @Override
    public TncViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.tnc_list_item, parent,false);
        return new TncViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * As a static nested class, a holder keeps no reference to the adapter; it only caches the
     * row's text view.
     */
    static class TncViewHolder extends RecyclerView.ViewHolder {
        final TextView tncText;

        TncViewHolder(View view) {
            super(view);
            tncText = view.findViewById(R.id.tnc_text);
        }
    }

}
