/*
 * Extends ExpandableListView with expand and collapse calls by group, and supplies an abstract
 * adapter that forwards the list's child queries to getRealChildView and getRealChildrenCount for
 * subclasses to implement.
 */
package com.pelvovo.smartmetro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open and close on request; its adapter gives the children
 * through getRealChildView / getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean expandGroupWithAnimation(int groupPosition) {
		// Passes true as the animate flag of ExpandableListView.expandGroup.
		return expandGroup(groupPosition, true);
	}

	public boolean collapseGroupWithAnimation(int groupPosition) {
		// Collapses with the plain call, which takes no animate flag.
		return collapseGroup(groupPosition);
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Subclasses fill in the real methods, and the list only calls these overrides.
			return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}

		@Override
		public boolean hasStableIds() {
			// Ids are reported as not stable across data changes.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child row can be selected and clicked.
			return true;
		}
	}
}
