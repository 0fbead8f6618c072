/*
 * Lists the people who joined one route. It reads rows for the route id passed in the intent from
 * a content provider and binds them through a cursor adapter. The heading count comes from the
 * joineeCount extra, not from the rows returned. Each row shows the person's name, or "You" when
 * the row id equals the stored user id. It also shows either a loaded profile picture or a capital
 * initial over a background image. The adapter holds the cursor, and onDestroy closes it.
 */
package com.obretor.commuter.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;
import app.data.CommuterContract;

import com.bumptech.glide.request.RequestOptions;

/**
 * This class displays the list of bus joinees (people who joined).
 */
public class PeopleWhoJoin extends BaseActivity {

    public JoinedPeopleAdapter adapter;
    /**
     * Stays null when no extras arrive, which turns the selection below into "route_id=null".
     */
    Long selectedRouteId;
    int joineeCount;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_who_joined_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, "");
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "People Who Join Screen", null);

        toolbar.setNavigationIcon(R.drawable.arrow_green);
        TextView title = (TextView) findViewById(R.id.title);
        // Get data via the key
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // Missing keys give route id 0 and count 0.
                selectedRouteId = extras.getLong("selectedRouteId", 0);
                joineeCount = extras.getInt("joineeCount");
            } catch (Exception e) {

            }
        }
        title.setText("People who joined (" + joineeCount + ")");
        ListView list = (ListView) findViewById(R.id.people_joined_list);

        try {
            // The id is concatenated straight into the where clause; a failing query falls into
            // the empty catch and leaves the list with no adapter.
            String selection = "route_id=" + selectedRouteId;
            Cursor cursor = getContentResolver().query(CommuterContract.PEOPLE_WHO_JOIN_URI, null, selection, null, null);
            cursor.getCount();
            // The from/to arrays map only the name column; bindView below overrides that text and
            // fills in the picture and initial.
            adapter = new JoinedPeopleAdapter(
                    getApplicationContext(), R.layout.people_who_joined, cursor,
                    new String[]{"name"}, new int[]{R.id.name});

            list.setAdapter(adapter);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Both checks matter because the adapter is never created if the query failed.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        super.onDestroy();
    }

    public class JoinedPeopleAdapter extends SimpleCursorAdapter {
        public JoinedPeopleAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }


        // Bind an existing view to the data it represents
        @Override
        public void bindView(View view, Context context, Cursor c) {

            try {


                // The base bind sets the name text first; the code below may overwrite it.
                super.bindView(view, context, c);

                // Store references to several different views, so we can
                // modify them later
                JoinedPeopleAdapter.ViewHolder holder = (JoinedPeopleAdapter.ViewHolder) view.getTag();

                // A holder is made once per row view and kept as its tag; the column indices are
                // cached with it, so later cursors must keep the same column order.
                if (holder == null) {
                    holder = new JoinedPeopleAdapter.ViewHolder();
                    // Reference to the people name
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    // Reference to the pic_url
                    holder.imageView = (ImageView) view.findViewById(R.id.image);
                    // Reference to the created by name
                    holder.createdByView = (TextView) view.findViewById(R.id.created_by_name);
                    // Attach the indices for future use, so we
                    // don't need to do lookups later.
                    holder.idIndex = c.getColumnIndexOrThrow("_id");
                    holder.nameIndex = c.getColumnIndexOrThrow("name");
                    holder.picUrlIndex = c.getColumnIndexOrThrow("pic_url");
                    view.setTag(holder);
                }

                // The row id becomes the name view's tag only when it is present, non-empty and
                // not the text "null".
                if (c.getString(holder.idIndex) != null && !c.getString(holder.idIndex).equalsIgnoreCase("") && !c.getString(holder.idIndex).equalsIgnoreCase("null")) {
                    holder.nameView.setTag(c.getString(holder.idIndex));
                }

                /**
                 * updating people name
                 */

                if (c.getString(holder.nameIndex) != null && !c.getString(holder.nameIndex).equalsIgnoreCase("")) {


                    // The literal text "null" blanks the name; a null or empty name leaves
                    // whatever the base bind set.
                    if (c.getString(holder.nameIndex).equalsIgnoreCase("null")) {
                        holder.nameView.setText("");
                    } else {
                        // Compared with the id saved in preferences, which defaults to 0, so with
                        // no stored id a row whose id is 0 shows as "You".
                        if (c.getLong(holder.idIndex) == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)) {
                            holder.nameView.setText("You");
                        } else {
                            holder.nameView.setText(c.getString(holder.nameIndex));
                        }
                    }
                }

                /**
                 * updating people picture
                 */

                if (c.getString(holder.picUrlIndex) != null && !c.getString(holder.picUrlIndex).equalsIgnoreCase("")) {
                    // A picture value of literal "null" gets the background drawable as
                    // placeholder and error image, with the initial shown on top; a null or empty
                    // value leaves the image and initial untouched.
                    if (c.getString(holder.picUrlIndex).equalsIgnoreCase("null")) {
                        Glide.with(getApplicationContext())
                                .load(c.getString(holder.picUrlIndex))
                                .apply(RequestOptions
                                        .placeholderOf(R.drawable.background)
                                        .error(R.drawable.background)
                                )
                                .into(holder.imageView);
                        holder.createdByView.setVisibility(View.VISIBLE);
                        // For the current user, the initial comes from the app's stored user name
                        // rather than the row's name.
                        String name = AppController.getInstance().userName;
                        if (c.getLong(holder.idIndex) == AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0)) {
                            holder.createdByView.setText(initialOf(name));
                        } else {
                            holder.createdByView.setText(initialOf(c.getString(holder.nameIndex)));
                        }

                    } else {
                        Glide.with(getApplicationContext())
                                .load(c.getString(holder.picUrlIndex))
                                .apply(RequestOptions
                                        .placeholderOf(R.drawable.avatar)
                                        .error(R.drawable.avatar))
                                .into(holder.imageView);
                        // INVISIBLE hides the initial but keeps its space in the layout.
                        holder.createdByView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
            }
        }


        /**
         * Example: "maria" gives "M"; null or "" gives "" so no substring is taken.
         */
        private String initialOf(String s) {
            if (s == null || s.isEmpty()) {
                return "";
            }
            return s.substring(0, 1).toUpperCase();
        }

        /**
         * Per-row cache of views and column indices, stored as the row view's tag.
         */
        class ViewHolder {
            // The views
            TextView nameView;
            ImageView imageView;
            TextView createdByView;
            // Indices of the properties of the object
            int nameIndex;
            int idIndex;
            int picUrlIndex;
        }
    }
}
