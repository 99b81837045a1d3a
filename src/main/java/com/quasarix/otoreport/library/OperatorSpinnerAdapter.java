/*
 * Spinner adapter over a fixed OperatorItem array: each entry shows as its name, and
 * getOperatorItem hands back the typed item at a position.
 */
package com.quasarix.otoreport.library;

import android.content.Context;
import android.widget.ArrayAdapter;

public class OperatorSpinnerAdapter extends ArrayAdapter<OperatorItem> {

    public OperatorSpinnerAdapter(Context context, int layout, OperatorItem[] items) {
        super(context, layout, items);
    }

    public OperatorItem getOperatorItem(int position) {
        return getItem(position);
    }
}
