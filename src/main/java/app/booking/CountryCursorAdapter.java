/*
 * Binds country rows from a database cursor, adding a formatted dialing code and tagging views
 * with raw values. SimpleCursorAdapter first fills the columns named in from/to. The first time a
 * row view is bound, bindView caches that row's views and the cursor's column indices in a tag
 * object, so recycled rows skip the lookups.
 */
package app.booking;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obretor.commuter.R;

public class CountryCursorAdapter extends SimpleCursorAdapter {

	public CountryCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			// Runs the default column-to-view mapping first, so the text set below overrides
			// whatever it wrote.
			super.bindView(view, context, cursor);
			CountryViewTag countryViewTag = (CountryViewTag) view.getTag();
			if (countryViewTag == null) {
				countryViewTag = new CountryViewTag();
				countryViewTag.nameView = (TextView) view.findViewById(R.id.country_name);
				countryViewTag.titleView = (TextView) view.findViewById(com.obretor.commuter.R.id.title);
				countryViewTag.countryCodeView = (TextView) view.findViewById(R.id.country_code);
				// getColumnIndexOrThrow throws if the cursor lacks a column; the catch below then
				// leaves the row bound only as far as it got.
				countryViewTag.countryNameIndex = cursor.getColumnIndexOrThrow("country_name");
				countryViewTag.idIndex = cursor.getColumnIndexOrThrow("_id");
				countryViewTag.shortNameIndex = cursor.getColumnIndexOrThrow("country_short_name");
				countryViewTag.countryCodeIndex = cursor.getColumnIndexOrThrow("country_code");
				view.setTag(countryViewTag);
			}
			// A null name or the literal text "null" (any case, ignoring spaces) leaves the name
			// view untouched, so it keeps its earlier text.
			if (cursor.getString(countryViewTag.countryNameIndex) != null && !cursor.getString(countryViewTag.countryNameIndex).trim().equalsIgnoreCase("null")) {
				if (cursor.getString(countryViewTag.countryNameIndex).trim().equalsIgnoreCase("")) {
					countryViewTag.nameView.setText("");
				} else {
					countryViewTag.nameView.setText(cursor.getString(countryViewTag.countryNameIndex));
				}
			}
			if (cursor.getString(countryViewTag.countryCodeIndex) != null && !cursor.getString(countryViewTag.countryCodeIndex).trim().equalsIgnoreCase("null")) {
				// The raw code is kept unformatted as the view's tag, separate from the displayed
				// text; code 44 displays as " (+44)".
				countryViewTag.countryCodeView.setTag(cursor.getString(countryViewTag.countryCodeIndex));
				if (cursor.getString(countryViewTag.countryCodeIndex).trim().equalsIgnoreCase("")) {
					countryViewTag.countryCodeView.setText("");
				} else {
					countryViewTag.countryCodeView.setText(" (+" + cursor.getString(countryViewTag.countryCodeIndex) + ")");
				}
			}

			if (cursor.getString(countryViewTag.shortNameIndex) != null && !cursor.getString(countryViewTag.shortNameIndex).trim().equalsIgnoreCase("null")) {
				// The short name travels only as the name view's tag and is never displayed here.
				countryViewTag.nameView.setTag(cursor.getString(countryViewTag.shortNameIndex));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class CountryViewTag {
		TextView nameView, titleView, countryCodeView;
		int countryNameIndex, idIndex, shortNameIndex, countryCodeIndex;
	}
}
