/*
 * Adapter that turns product maps into list_item_produk rows for a ListView.
 */
package com.quasarix.otoreport;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.otoreport.pay2payapp.R;

import java.util.ArrayList;
import java.util.HashMap;

/** One row a product: its code, description, price and Open/Close status. */
public class ProductAdapter extends SimpleAdapter {

    public ProductAdapter(Activity activity, ArrayList<HashMap<String, String>> products) {
        // Keys and view ids pair by position, kodeproduk into R.id.kodeproduk and so on, so both
        // arrays must keep the same order and length.
        super(activity, products, R.layout.list_item_produk,
                new String[]{"kodeproduk", "keterangan", "harga", "status"},
                new int[]{R.id.kodeproduk, R.id.keterangan, R.id.harga, R.id.status});
    }
}
