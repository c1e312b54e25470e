/*
 * Builds each row of a single-choice list from a recycled or newly inflated layout, setting its
 * image resource, entry text and checked state from the position; the entries, image ids and
 * checked position are fixed at construction.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

/**
 * Rows for OverlayListPreference's dialog: each shows its entry and image (0: none), and the
 * saved choice is checked.
 */
public class ImageArrayAdapter extends ArrayAdapter<CharSequence> {
	private int layout;
	/**
	 * One resource id per entry, indexed by position; it must be at least as long as the entries,
	 * or getView throws.
	 */
	private int[] imageIds;
	/**
	 * Position shown as checked; a value that matches no position, such as -1, leaves every row
	 * unchecked.
	 */
	private int checkedItem;

	public ImageArrayAdapter(Context context, int layout, CharSequence[] entries, int[] imageIds, int checkedItem) {
		super(context, layout, entries);
		this.layout = layout;
		this.imageIds = imageIds;
		this.checkedItem = checkedItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the row the list recycles when it offers one; otherwise it inflates the layout
		// without attaching it, because the list attaches the returned view itself.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
		((ImageView) row.findViewById(R.id.image)).setImageResource(imageIds[position]);
		CheckedTextView text = (CheckedTextView) row.findViewById(R.id.check);
		text.setText(getItem(position));
		// Set on every call, so a recycled row that was checked for another position is unchecked
		// again.
		text.setChecked(position == checkedItem);
		return row;
	}
}
