/*
 * Builds navigation drawer rows from parallel arrays of string resource IDs and icon resource IDs,
 * indexed by position. nameIds is also passed to ArrayAdapter as its data, so it fixes the row
 * count. Each row inflates resource into a fresh LinearLayout, which must contain a TextView with
 * ID draweradapter_name.
 */
package com.cydario.calendar;

import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("unused")
public class DrawerItemAdapter extends ArrayAdapter<Integer> {
	
	private static final String TAG = "Calendar";
	private static final boolean log = false;

    private final Context context;
    private final int resource;
    private final Integer[] nameIds;
    /**
     * Indexed with the same position as nameIds, so it must be at least as long; -1 means the row
     * has no icon.
     */
    private final Integer[] iconIds;

    public DrawerItemAdapter(Context context, int resource, Integer[] nameIds, Integer[] iconIds) {

    	super(context, resource, nameIds);
        this.context = context;
        this.resource = resource;
        this.nameIds = nameIds;
        this.iconIds = iconIds;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout rowLayout;

        // Only a LinearLayout convertView is reused. The plain TextView returned on inflation
        // failure is not, so a later call for that slot tries inflating again.
        if (!(convertView instanceof LinearLayout)) {
        	
        	try {

        		rowLayout = new LinearLayout(context);
        		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		// The layout is added inside the new LinearLayout, so the row returned is always a
        		// reusable LinearLayout.
        		inflater.inflate(resource, rowLayout, true); // attachToRoot
        	} catch (InflateException e) {

				try {
					
					Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
				} catch (Exception er) {
				} catch (Error err) {
				}
				TextView nameView = new TextView(context);
				nameView.setText(context.getString(nameIds[position]));
	            return nameView;
			} catch (Exception e) {
				try {
					
					Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
				} catch (Exception er) {
				} catch (Error err) {
				}
				TextView nameView = new TextView(context);
				nameView.setText(context.getString(nameIds[position]));
	            return nameView;
			} catch (Error e) {
				try {
					
					Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
				} catch (Exception er) {
				} catch (Error err) {
				}
				TextView nameView = new TextView(context);
				nameView.setText(context.getString(nameIds[position]));
	            return nameView;
			}
        } else rowLayout = (LinearLayout) convertView;
        
    	TextView nameView = rowLayout.findViewById(R.id.draweradapter_name);
        nameView.setText(context.getString(nameIds[position]));
        
        // Density converts dp to pixels: at density 2.0 the start padding is 32 px with an icon
        // and 144 px without. The else branch clears drawables because a reused row may still hold
        // the icon of the row it showed before.
        if (iconIds[position] != -1) {

        	nameView.setCompoundDrawablesWithIntrinsicBounds(iconIds[position], 0, 0, 0);
        	nameView.setPadding((int)(context.getResources().getDisplayMetrics().density * 16.0f), nameView.getPaddingTop(), nameView.getPaddingRight(), nameView.getPaddingBottom());
        } else {
        	
        	nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	nameView.setPadding((int)(context.getResources().getDisplayMetrics().density * 72.0f), nameView.getPaddingTop(), nameView.getPaddingRight(), nameView.getPaddingBottom());
        }
        
        return rowLayout;
    }
}
