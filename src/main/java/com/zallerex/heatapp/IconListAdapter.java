package com.zallerex.heatapp;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Drop-down list adapter that puts an icon on the left of each row's text.
 */
public class IconListAdapter extends ArrayAdapter<String>
{
    /**
     * Must be at least as long as the string list; getView looks it up by the same position.
     */
    private List<Integer> iconIds; // This member holds all the ids of icons we want to display.

    public IconListAdapter(Context context, List<String> strings, List<Integer> iconIds)
    {
        super(context, android.R.layout.select_dialog_item, strings);
        this.iconIds = iconIds;
    }

    // The getView method of an adapter is called once an item of the visible list
    // is about to be displayed. Here we add the icon to the list item.

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);
        TextView tv = v.findViewById(android.R.id.text1);

        // Put the image on the TextView
        tv.setCompoundDrawablesWithIntrinsicBounds(iconIds.get(position), 0, 0, 0);

        // Add margin between image and text (support various screen densities)
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics());
        tv.setCompoundDrawablePadding(padding);

        return v;
    }
}
