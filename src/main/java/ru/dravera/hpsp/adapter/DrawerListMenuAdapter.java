package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import ru.dravera.hpsp.R;

/**
 * One text row per drawer entry, in the order of the given array.
 */
public class DrawerListMenuAdapter extends ArrayAdapter<String> {

    public DrawerListMenuAdapter(Context context, String[] entries) {
        super(context, R.layout.item_drawer_menu, R.id.textDrawerMenuItem, entries);
    }
}
