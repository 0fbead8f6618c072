/*
 * Binds leg names from a cursor into rows, on top of SimpleCursorAdapter's own column mapping. The
 * first bind of a row view caches the name view and the column index in a tag, and later binds
 * reuse them.
 */
package app.booking;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.obretor.commuter.R;

public class LegCursorAdapter extends SimpleCursorAdapter {
	Context context;

	public LegCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			super.bindView(view, context, cursor);
			LegViewTag countryViewTag = (LegViewTag) view.getTag();
			if (countryViewTag == null) {
				countryViewTag = new LegViewTag();
				countryViewTag.nameView = (TextView) view.findViewById(R.id.leg_name);
				countryViewTag.nameIndex = cursor.getColumnIndexOrThrow("leg_name");
				view.setTag(countryViewTag);
			}
			// A null, empty or literal "null" name (not trimmed here) leaves the view with its
			// earlier text.
			if (cursor.getString(countryViewTag.nameIndex) != null && !cursor.getString(countryViewTag.nameIndex).equalsIgnoreCase("") && !cursor.getString(countryViewTag.nameIndex).equalsIgnoreCase("null")) {
				countryViewTag.nameView.setText(cursor.getString(countryViewTag.nameIndex));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class LegViewTag {
		TextView nameView;
		int nameIndex;
	}

}
