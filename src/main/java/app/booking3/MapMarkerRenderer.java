package app.booking3;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretor.commuter.R;

/**
 * Utility class for rendering map markers with ETA information.
 * Creates bitmap markers for the map.
 *
 */
public class MapMarkerRenderer {

    /**
     * Set ETA text for the map marker
     * @param parts Split ETA parts [hour, minute] or [value, suffix]
     * @param tvETA TextView for ETA hour/minutes
     * @param tvSuffix TextView for AM/PM or the suffix
     * @param context Context for string resources
     * @param isTime true if in HH:mm format, false if in "value suffix" format
     */
    static void setEtaText(String[] parts, TextView tvETA, TextView tvSuffix, Context context, Boolean isTime){
        try {
            // parts[0] must parse as an integer and parts[1] must exist. Otherwise the exception
            // is logged and both views keep their layout text.
            int etaValue = Integer.parseInt(parts[0]);
            
            // This converts 24-hour to 12-hour time. "14:05" becomes "2:05" PM, "12:30" stays
            // "12:30" PM, "00:15" becomes "12:15" AM, and "09:40" becomes "9:40" AM because
            // parseInt drops the leading zero.
            if (etaValue > 12 && isTime) {
                int time = etaValue - 12;
                tvETA.setText(time + ":" + parts[1]);
                tvSuffix.setText(context.getString(R.string.pm));
            } else if (etaValue == 12 && isTime) {
                tvETA.setText(etaValue + ":" + parts[1]);
                tvSuffix.setText(context.getString(R.string.pm));
            } else if (etaValue == 0 && isTime) {
                tvETA.setText("12" + ":" + parts[1]);
                tvSuffix.setText(context.getString(R.string.am));
            } else if (isTime) {
                tvETA.setText(etaValue + ":" + parts[1]);
                tvSuffix.setText(context.getString(R.string.am));
            } else if (!isTime) {
                // A value of zero shows the less-than-one-minute text, but the suffix is still
                // set. "05 min" shows "5" and "min".
                if (String.valueOf(etaValue).equalsIgnoreCase("0")) {
                    tvETA.setText(R.string.less_then_one_min_text);
                } else {
                    tvETA.setText(String.valueOf(etaValue));
                }
                tvSuffix.setText(String.valueOf(parts[1]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a bitmap marker for the map with ETA information
     * @param context Context for inflating views
     * @param eta ETA string (HH:mm or a value and suffix separated by a space)
     * @param stopId Stop ID of this marker
     * @param nextStopId Next stop ID
     * @param destinationStopId Destination stop ID
     * @return Bitmap of the rendered marker
     */
    public static Bitmap createMarkerBitmap(Context context, String eta, long stopId, long nextStopId, long destinationStopId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View markerView = inflater.inflate(R.layout.map_marker, null);

        TextView tvETA = markerView.findViewById(R.id.eta);
        TextView tvSuffix = markerView.findViewById(R.id.suffix);
        ImageView imgMarker = markerView.findViewById(R.id.marker);
        
        // Set marker icon based on stop status
        if (stopId == nextStopId) {
            // If a stop is both the next stop and the destination, the next-stop icon wins.
            imgMarker.setImageResource(R.drawable.next_stop);
        } else if (stopId == destinationStopId) {
            imgMarker.setImageResource(R.drawable.your_destination);
        } else {
            imgMarker.setImageResource(R.drawable.stops_left);
        }

        // A null ETA marks a passed stop, and the done icon replaces the one chosen above. An ETA
        // with neither ":" nor " " keeps the icon and leaves the layout's default text.
        if (eta != null) {
            // Parse ETA and set text
            if (eta.contains(":")) {
                String[] parts = eta.split(":");
                setEtaText(parts, tvETA, tvSuffix, context, true);
            } else if (eta.contains(" ")) {
                String[] parts = eta.split(" ");
                setEtaText(parts, tvETA, tvSuffix, context, false);
            }
        } else {
            imgMarker.setImageResource(R.drawable.stops_done);
            tvETA.setText("");
            tvSuffix.setText("");
        }

        // Measure and layout the marker view
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        markerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view has to be measured and laid out before it can be drawn. The bitmap below takes
        // its size from the measured dimensions.
        markerView.measure(metrics.widthPixels, metrics.heightPixels);
        markerView.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        markerView.buildDrawingCache();

        // Convert view to bitmap
        Bitmap bitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        markerView.draw(canvas);
        return bitmap;
    }
}
