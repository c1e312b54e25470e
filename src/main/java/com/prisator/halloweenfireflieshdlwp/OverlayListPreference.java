package com.prisator.halloweenfireflieshdlwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom list preference which displays overlay texture files in the drop down.
 */

class OverlayListPreference extends ListPreference {
    /**
     * Drawable IDs for the dialog rows, parallel to entries; index 0 is the "no overlay" row.
     */
    private int[] resourceIds = null;
    private List<String> entries = null;
    private List<String> values= null;

    /**
     * 
     * @param context
     *        The context in which the preference is to activate
     * @param attrs
     *        Interesting attribs (reference TypedArray)
     */
    public OverlayListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray images = context.obtainStyledAttributes(attrs, R.styleable.BackgroundListPreference);
        
        List<Integer>resourceIdList = new ArrayList<Integer>();
        entries = new ArrayList<String>();
        values = new ArrayList<String>();
        
        // Overlays are found by reflection: every drawable whose field name contains "overlay"
        // becomes one choice, in field order.
        Field[] ID_Fields = R.drawable.class.getFields();
        int countOverlay;
        
        resourceIdList.add(0);
        countOverlay=0;
        
        entries.add(context.getResources().getString(R.string.noOverlay));
        values.add(String.valueOf(0));
    	for (int i=0; i < ID_Fields.length; i++) {
    		try {
    			if (ID_Fields[i].getName().contains("overlay")){
    				resourceIdList.add(ID_Fields[i].getInt(i));
                    
                    // Rows show only the image, so the label is blank.
                    entries.add(" ");
                    // Values count from 0 for the first overlay, while the "no overlay" row also
                    // has value 0.
                    values.add(String.valueOf(countOverlay));
                    countOverlay++;
    			}
    		} catch (Exception e) {
    			// no problem here, we're not interested in any other fields,
    			// we only want the overlay drawables
    		}
    	}

        this.setEntries(entries.toArray(new CharSequence[entries.size()])); //to support dynamic array type
        this.setEntryValues(values.toArray(new CharSequence[values.size()])); 
        
        resourceIds = new int[resourceIdList.size()];
        
        for (int i = 0; i < resourceIds.length; i++) {
            resourceIds[i] = resourceIdList.get(i);
        }

        images.recycle();
    }
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Rebuilds the values so that "no overlay" is -1 and the overlays are 0, 1, ... before the
        // stored value is restored, matching the -1 check in the wallpaper.
        values = new ArrayList<String>();
        values.add(String.valueOf(-1));
		int countOverlay=0;
        Field[] ID_Fields = R.drawable.class.getFields();
		for (int i=0; i < ID_Fields.length; i++) {
    		try {
    			if (ID_Fields[i].getName().contains("overlay")){
                    values.add(String.valueOf(countOverlay));
                    countOverlay++;
    			}
    		} catch (Exception e){
    			// no problem here
    		}
    	}
		// Entries are replaced by the value strings here too, so both arrays keep the same length.
		this.setEntries(values.toArray(new CharSequence[values.size()]));
        this.setEntryValues(values.toArray(new CharSequence[values.size()]));
		super.onSetInitialValue(restore, defaultValue);
	}

    /**
     * Creates the custom alert dialog builder.
     * 
     * @param builder
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Get the saved value
        SharedPreferences settings = getSharedPreferences();

        // Figure out which one we've saved previously
        // findIndexOfValue returns -1 when the saved value is not found, and that is passed on as
        // the checked row.
        int checkedItem = findIndexOfValue(settings.getString(this.getKey(), "1"));

        // Create an adapter that uses the custom radio list item
        ListAdapter adapter = new ImageArrayAdapter(this.getContext(),
                R.layout.listitem, entries.toArray(new CharSequence[entries.size()]), resourceIds, checkedItem);

        // The preference is the click listener, so choosing a row stores that row's value.
        builder.setAdapter(adapter, this);

        // Call the parent onPrepareDialogBuilder passing in our custom adapter.
        super.onPrepareDialogBuilder(builder);
    }
}
