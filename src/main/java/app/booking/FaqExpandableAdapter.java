/*
 * Feeds an ExpandableListView with FAQ entries: each group is a header string, and its child rows
 * are found in the map under that header text. Group and child views are inflated on first use and
 * reused when the list passes back a convertView. The group arrow switches between up and down to
 * match the expanded state.
 */
package app.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obretor.commuter.R;

import java.util.HashMap;
import java.util.List;

public class FaqExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * The order of this list sets group positions, and each entry must be a key in children.
	 */
	private List<String> groups; // header titles
	// child data in format of header title, child title
	private HashMap<String, List<String>> children;

	public FaqExpandableAdapter(Context context, List<String> groups, HashMap<String, List<String>> children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Throws NullPointerException when a group title has no entry in the map; two groups with
		// the same title share one child list.
		return this.children.get(this.groups.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, and hasStableIds returns false, so the list does not rely on
		// them across data changes.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	                         View convertView, ViewGroup parent) {

		final String childText = (String) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent view, so the root's layout_ attributes from the item
			// layout are not applied.
			convertView = infalInflater.inflate(R.layout.faq_item, null);
		}

		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

		txtListChild.setText(childText);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.children.get(this.groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	                         ViewGroup parent) {

		String headerTitle = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.faq_group, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		ImageView iv_arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
		lblListHeader.setText(headerTitle);
		// The arrow is set from the state passed in on every call, so a reused header never keeps
		// the arrow of another group.
		if (isExpanded) {
			iv_arrow.setImageResource(R.drawable.up_arrow_dark);
		} else {
			iv_arrow.setImageResource(R.drawable.down_arrow_dark);
		}
		return convertView;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
