/*
 * Lets the user pick a country from the stored country code table and returns its dialling code
 * and short name. A CursorLoader with id 111 fills the list with every country at start. Tapping
 * the toolbar search item shows all countries again, and each change of the query text calls
 * filterCountries, which sets a new adapter over a LIKE match on the country name. A tap on a row
 * reads it by _id, returns its code, short name and the caller's listId, then finishes.
 */
package com.obretor.commuter.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;

import app.booking.CountryCursorAdapter;

public class SelectCountryCode extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Echoed back unchanged in the result, and 0 when no extras are given, so the caller can match
     * the reply to its request.
     */
    int listId;
    TextView noResultView;
    ListView countryList;
    SearchView searchView;
    MenuItem searchMenuItem;
    CountryCursorAdapter countryAdapter;
    FirebaseAnalytics analytics;

    /**
     * Each call opens a new cursor and builds a new adapter for it, with rows ordered by _id. For
     * example, "ind" becomes the pattern '%ind%', and a null text becomes the word null. An empty
     * result hides the list and shows the no-matches text, while a null cursor keeps the list
     * visible.
     */
    public void filterCountries(String searchText) {
        try {
            countryList.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            // the whole statement is passed as selection, so quotes in the search text are escaped
            String where = "Select * FROM countryCodes where country_name LIKE '%"
                    + String.valueOf(searchText).replace("'", "''") + "%' order by _id";
            // For the text Cote d'Ivoire, the pattern carries d''Ivoire, which SQL reads as a
            // single quote inside the literal.
            Cursor cursor = getContentResolver().query(
                    CommuterContract.COUNTRY_CODES_URI, null, where,
                    null, "Y");
            // startManagingCursor ties the cursor to the activity's lifecycle, so the activity
            // closes it when it is destroyed.
            startManagingCursor(cursor);
            String[] from = new String[]{"country_name"};
            int[] to = new int[]{R.id.country_name};
            CountryCursorAdapter listAdapter = new CountryCursorAdapter(
                    this, R.layout.select_country_code_item,
                    cursor, from, to);
            countryList.setAdapter(listAdapter);
            if ((cursor != null) && (cursor.getCount() == 0)) {
                countryList.setVisibility(View.GONE);
                noResultView.setVisibility(View.VISIBLE);
                noResultView.setText( R.string.no_matches_found_text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        countryAdapter.changeCursor(cursor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.select_country_code);
            analytics = FirebaseAnalytics.getInstance(this);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationIcon(R.drawable.arrow_green);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            TextView title = (TextView) findViewById(R.id.title);
            String titleString = "Select a Country";
            title.setText(titleString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        countryList = (ListView) findViewById(R.id.country_list);
        noResultView = (TextView) findViewById(R.id.no_result_search);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            listId = extras.getInt("listId", 0);
        }
        countryAdapter = new CountryCursorAdapter(
                SelectCountryCode.this, R.layout.select_country_code_item, null,
                new String[]{"country_name"},
                new int[]{R.id.country_name});
        countryList.setAdapter(countryAdapter);
        // Loader 111 supplies the unfiltered list shown before any search.
        getSupportLoaderManager().initLoader(111, null, this);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked id is the row's _id, read again to get the code and the short name.
                String whereClause = "_id=" + id;
                Cursor cursor = getContentResolver().query(
                        CommuterContract.COUNTRY_CODES_URI, null, whereClause,
                        null, null);
                // With no matching row, no result is set and the screen stays open.
                if (cursor != null && cursor.moveToFirst()) {
                    String code = cursor.getString(cursor
                            .getColumnIndexOrThrow("country_code"));
                    String shortName = cursor.getString(cursor
                            .getColumnIndexOrThrow("country_short_name"));
                    // The selection is logged to Firebase and to the cleverTap client before the
                    // result is returned.
                    analytics.logEvent(getString(R.string.analytics_country_code_select), null);
                    AppController.getInstance().cleverTap.pushEvent((getString(R.string.analytics_country_code_select)));
                    // The launching intent is reused as the result, so its other extras travel
                    // back as well.
                    Intent intent = getIntent();
                    intent.putExtra("countryCode", code);
                    intent.putExtra("countryShortName", shortName);
                    intent.putExtra("listId", listId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        return new CursorLoader(SelectCountryCode.this,
                CommuterContract.COUNTRY_CODES_URI, null, null, null, null);
    }

    /**
     * Inflates the search menu and attaches the query listener. Any failure is printed and true is
     * still returned, so the menu is shown, possibly without a working search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.local_search, menu);
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            // Build.VERSION.SDK is a string, so it is parsed before the comparison. Level 11 and
            // above read the action view directly, and older levels go through MenuItemCompat.
            String sdkVersion = Build.VERSION.SDK;
            if (Integer.valueOf(sdkVersion) >= 11) {
                searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            } else {
                searchMenuItem = menu.findItem(R.id.action_search);
                searchView = (SearchView) MenuItemCompat
                        .getActionView(searchMenuItem);
            }
            searchView.setIconified(true);
            searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Every change of the text re-runs the query, so typing a five-letter name opens
                // five cursors.
                public boolean onQueryTextChange(String s) {
                    try {
                        filterCountries(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                // Returning false leaves the submit to the SearchView's default handling.
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }
            });
            searchMenuItem = menu.findItem(R.id.action_search);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Clears the adapter's cursor before the loader releases it.
        countryAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled here. For it, both analytics clients are told and the
        // list is reset to every country, because LIKE '%%' matches any non-null name.
        if (item.getItemId() != R.id.action_search) {
            return super.onOptionsItemSelected(item);
        }
        analytics.logEvent(getString(R.string.analytics_country_code_search), null);
        AppController.getInstance().cleverTap.pushEvent((getString(R.string.analytics_country_code_search)));
        searchMenuItem.setVisible(true);
        filterCountries("");
        return true;
    }
}
