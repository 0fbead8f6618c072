/*
 * Shows the stored route legs and hands the tapped one back to the caller. A CursorLoader with id
 * 511 loads every row of the leg table into LegCursorAdapter. A tap reads that row again by its
 * _id and logs the choice for analytics. It then puts the row's route_id and leg_name into the
 * launching intent and finishes with RESULT_OK.
 */
package com.obretor.commuter.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.social.login.BaseActivity;

import app.booking.LegCursorAdapter;

import java.util.HashMap;
import java.util.Map;

import app.data.CommuterContract;

public class RouteLegNameActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Identifies this screen's only loader; after a configuration change, initLoader reuses the
     * existing loader with this id.
     */
    int loaderId = 511;
    ListView legList;
    LegCursorAdapter legAdapter;

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // changeCursor swaps in the new cursor and closes the previous one.
        legAdapter.changeCursor(cursor);
    }

    /**
     * Sends the chosen leg name under the route_name key to Firebase and to the cleverTap client.
     * Every exception is swallowed, so an analytics failure cannot block the selection.
     */
    void trackRouteSelection(String routeNames) {
        try {
            FirebaseAnalytics firebaseAnalytics;
            Map<String, Object> map = new HashMap<String, Object>();
            Bundle params = new Bundle();
            map.put("route_name", routeNames);
            params.putString("route_name", routeNames);
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent(getString(R.string.analytics_select_route_book),
                    params);
            AppController.getInstance().cleverTap.pushEvent((getString(R.string.analytics_select_route_book)),
                    map);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leg_name_list);
        legList = (ListView) findViewById(R.id.leg_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar, "");
        toolbar.setNavigationIcon(R.drawable.arrow_green);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.select_route_text));
        legAdapter = new LegCursorAdapter(RouteLegNameActivity.this,
                R.layout.leg_list_item, null, new String[]{"leg_name"},
                new int[]{R.id.leg_name});
        legList.setAdapter(legAdapter);
        getSupportLoaderManager().initLoader(loaderId, null, this);
        legList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list id is the row's _id, so this lookup returns that leg's full row.
                String whereClause = "_id=" + id;
                Cursor mCursor = getContentResolver().query(
                        CommuterContract.LEG_NAME_URI, null, whereClause, null,
                        null);
                // If the row is gone, nothing happens. A missing column throws inside the try and
                // is printed, and the screen stays open.
                if (mCursor != null && mCursor.moveToFirst()) {
                    try {
                        String legIds = mCursor.getString(mCursor
                                .getColumnIndexOrThrow("route_id"));
                        String LegNames = mCursor.getString(mCursor
                                .getColumnIndexOrThrow("leg_name"));
                        trackRouteSelection(LegNames);
                        // The launching intent is reused as the result, so any extras the caller
                        // passed come back along with legIds and legName.
                        Intent intent = getIntent();
                        intent.putExtra("legIds", legIds);
                        intent.putExtra("legName", LegNames);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return new CursorLoader(RouteLegNameActivity.this,
                CommuterContract.LEG_NAME_URI, null, null, null,
                null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Dropping the cursor stops the adapter from reading data the loader is about to release.
        legAdapter.changeCursor(null);
    }
}
