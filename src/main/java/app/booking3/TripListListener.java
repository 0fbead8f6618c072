package app.booking3;

import com.obretor.commuter.models.ContentItem;

import java.util.ArrayList;

/**
 * Callback interface for trip list results.
 */
public interface TripListListener {
    /**
     * Receives loaded trip items. The append flag and length come from the caller.
     */
    void onTripsLoaded(ArrayList<ContentItem> items, boolean append, int length);
}
