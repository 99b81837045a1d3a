/*
 * Shows a product price list fetched from the server, with a spinner that filters the list by
 * operator, and guards the screen with an optional app-lock password. onCreate starts
 * NetworkChecker, which checks for an active network and an HTTP 200 from the configured server
 * URL. On success it starts ProductLoader, which fetches the product list and hands the JSON to
 * onResult through the callback field. onResult turns the "0101" array into list rows and a
 * distinct-operator table that the spinner listener later uses to rebuild the list. onResume shows
 * the password dialog at most once while the shared lock-checked flag stays set.
 */
package com.quasarix.otoreport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quasarix.otoreport.library.ApiClient;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.OperatorItem;
import com.quasarix.otoreport.library.OperatorSpinnerAdapter;
import com.quasarix.otoreport.library.RequestHelper;
import com.quasarix.otoreport.library.SessionManager;
import com.quasarix.otoreport.library.setting;
import com.otoreport.pay2payapp.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultListener so that ProductLoader can return the parsed server response to this
 * activity through the callback field.
 */
public class IsiPulsaActivity_en extends AppCompatActivity implements ResultListener {

    setting settings;
    ProductAdapter adapter;
    ListView listView;
    GlobalVariables appState;
    private OperatorSpinnerAdapter spinnerAdapter;
    private Spinner operatorSpinner;
    /**
     * Stays null until onCreate assigns this activity. It is set after checkNetwork() is called,
     * but ProductLoader's onPostExecute runs on the main thread only after onCreate has returned,
     * so the field is filled by the time it is used.
     */
    public ResultListener callback = null;

    /**
     * Builds one row map per element of the "0101" array and records each distinct operator code
     * in first-seen order. It then shows all rows in the ListView and fills the spinner with a
     * show-all entry plus one entry per operator. If parsing stops on a JSONException, the rows
     * read so far are still shown.
     */
    @Override
    public void onResult(JSONObject response, String id, String result, String message) {

        // Counts the operators already placed in the spinner array, so operator j lands in slot
        // j+1 behind the show-all entry.
        int j = 0;

        final  ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
        // seenOperator holds [kode_operator, bnama] pairs and seenKodeOperator holds just the
        // codes, both appended together, so index i in each refers to the same operator and the
        // spinner listener depends on that.
        final ArrayList<ArrayList<String>> seenOperator = new ArrayList<ArrayList<String>>();
        final ArrayList<String> seenKodeOperator = new ArrayList<String>();
        // A final copy lets the spinner listener re-read the full "0101" array on every selection.
        final JSONObject responseFinal = response;
        try {

            ApiClient myApi = new ApiClient(this.getApplicationContext());
            // The array is parsed only when ApiClient accepts the "0101" value as JSON; otherwise
            // both lists stay empty and only the show-all spinner entry is built.
            if (myApi.isValidJson(response.getString("0101"))) {

                JSONArray firstResult = response.getJSONArray("0101");

                if (firstResult.length() > 0) {
                    // Looping through All Contacts
                    for (int i = 0; i < firstResult.length(); i++) {
                        JSONObject c = firstResult.getJSONObject(i);

                        // tmp hashmap for single contact
                        HashMap<String, String> contact = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        contact.put("itemId", c.getString("kode"));
                        // itemId and kodeproduk both hold the product "kode".
                        contact.put("kodeproduk", c.getString("kode"));
                        contact.put("operator", c.getString("bnama"));
                        contact.put("keterangan", c.getString("nama"));
                        contact.put("harga", c.getString("harga_jual"));
                        // A product is Close if any one of the four flags is exactly "1". For
                        // example, bgangguan "0", bkosong "0", gangguan "0", kosong "1" gives
                        // Close. A missing flag key throws JSONException and ends the loop for the
                        // rest of the array.
                        if (c.getString("bgangguan").equals("1") || c.getString("bkosong").equals("1") || c.getString("gangguan").equals("1") || c.getString("kosong").equals("1")) {
                            contact.put("status", "Close");
                        }
                        else
                        {
                            contact.put("status", "Open");
                        }

                        // The operator's display name comes from the first product seen with that
                        // code; later products with the same code do not change it.
                        if (!seenKodeOperator.contains(c.getString("kode_operator"))) {

                            seenKodeOperator.add(c.getString("kode_operator"));
                            final ArrayList<String> x = new ArrayList<String>();
                            x.add(c.getString("kode_operator"));
                            x.add(c.getString("bnama"));
                            seenOperator.add(x);
                        }

                        // adding contact to contact list
                        contactList.add(contact);


                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a parse failure, so the list can show zero rows.
        listView = findViewById(R.id.list);
        adapter = new ProductAdapter(this, contactList);
        listView.setAdapter(adapter);

        //set spinner
        final OperatorItem operatorItems[] = new OperatorItem[seenOperator.size() + 1];
        operatorItems[0] = new OperatorItem();
        operatorItems[0].setId(0);
        operatorItems[0].setName(this.getApplicationContext().getString(R.string.showall));
        for (final ArrayList<String> x : seenOperator) {
            operatorItems[j + 1] = new OperatorItem();
            // Each pair was built with exactly two entries, so this test always passes and the
            // name comes from index 1.
            if (x.size() > 0) {
                operatorItems[j + 1].setId(j + 1);
                operatorItems[j + 1].setName(x.get(1));

            }
            j++;
        }



        spinnerAdapter = new OperatorSpinnerAdapter(IsiPulsaActivity_en.this, android.R.layout.simple_spinner_item, operatorItems);

        //Acquire spinner and assign apapter to it
        operatorSpinner = findViewById(R.id.operator);
        //Specifying the layout to use when the list of choices appears
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(spinnerAdapter);
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every selection rebuilds the list from the full "0101" array. Show-all takes every
            // product, while any other id keeps only the products of the selected operator code.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final  ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
                // The id comes from the OperatorItem at this spinner position, not from the
                // position itself.
                final int selectedId = spinnerAdapter.getOperatorItem(position).getId();
                String selectedKodeOperator = "";
                if (selectedId > 0)
                {
                    // Spinner ids are assigned as slot positions 1..n in the same order that
                    // operator codes were added to seenKodeOperator, so id k maps to index k-1.
                    // For example, id 2 selects the second operator code first seen in the
                    // response. Id 0 is the show-all entry and leaves selectedKodeOperator empty.
                    selectedKodeOperator = seenKodeOperator.get(selectedId - 1);
                }

                try {
                    // The array is re-read here without the isValidJson check used in onResult. A
                    // missing "0101" key throws, and an empty list is shown.
                    final JSONArray firstResult = responseFinal.getJSONArray("0101");
                    if (firstResult.length() > 0) {
                        // Looping through All Contacts
                        for(int i=0;i<firstResult.length();i++) {
                            final JSONObject c = firstResult.getJSONObject(i);

                            final HashMap<String, String> contact = new HashMap<String, String>();
                            // A map is created for every element, but when filtering it is only
                            // filled and added if its operator code matches; non-matching maps are
                            // discarded.
                            if (selectedId > 0) {
                                if (selectedKodeOperator.equals(c.getString("kode_operator"))) {
                                    // adding each child node to HashMap key => value
                                    contact.put("itemId", c.getString("kode"));
                                    contact.put("kodeproduk", c.getString("kode"));
                                    contact.put("operator", c.getString("bnama"));
                                    contact.put("keterangan", c.getString("nama"));
                                    contact.put("harga", c.getString("harga_jual"));
                                    // Uses the same four-flag Close/Open rule as onResult, so a
                                    // product's status matches across both views.
                                    if (c.getString("bgangguan").equals("1") || c.getString("bkosong").equals("1") || c.getString("gangguan").equals("1") || c.getString("kosong").equals("1")) {
                                        contact.put("status", "Close");
                                    }
                                    else
                                    {
                                        contact.put("status", "Open");
                                    }

                                    // adding contact to contact list
                                    filteredList.add(contact);
                                }
                            }
                            else
                            {
                                // adding each child node to HashMap key => value
                                contact.put("itemId", c.getString("kode"));
                                contact.put("kodeproduk", c.getString("kode"));
                                contact.put("operator", c.getString("bnama"));
                                contact.put("keterangan", c.getString("nama"));
                                contact.put("harga", c.getString("harga_jual"));
                                if (c.getString("bgangguan").equals("1") || c.getString("bkosong").equals("1") || c.getString("gangguan").equals("1") || c.getString("kosong").equals("1")) {
                                    contact.put("status", "Close");
                                }
                                else
                                {
                                    contact.put("status", "Open");
                                }

                                // adding contact to contact list
                                filteredList.add(contact);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }



                // A new ProductAdapter replaces the old one on each selection, so the list always
                // reflects only the chosen operator.
                listView = findViewById(R.id.list);
                adapter = new ProductAdapter(IsiPulsaActivity_en.this, filteredList);
                listView.setAdapter(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fetches the product list. onPreExecute reads the member id from the session and shows a
     * non-cancelable progress dialog on the main thread. doInBackground calls ApiClient with that
     * id and the stored registration id. onPostExecute dismisses the dialog and forwards the
     * response.
     */
    private class ProductLoader extends AsyncTask<String, String, JSONObject> {
        // ProgresDialog digunakan untuk menampilkan loading
        private ProgressDialog pDialog;
        RequestHelper requestHelper = new RequestHelper();

        String memberId;
        String key;

        protected JSONObject doInBackground(String... args) {
            ApiClient myApi = new ApiClient(getApplicationContext());
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // regId is null when no "regID" preference has been saved, and it is passed on as
            // null.
            String regId = sharedPreferences.getString("regID", null);
            return myApi.getProductList(memberId, regId);
        }

        protected void onPostExecute(JSONObject response) {
            // Mengubah dialog menjadi dismis
            pDialog.dismiss();

            // Cek response | jika tidak ada koneksi internet dan response bernilai null dapatkan alert peringatan
            try {
                // A non-null response carrying the "0001" key goes to onResult. A null response,
                // as from a failed request, gets the no-internet alert instead.
                if (response != null && response.getString("0001") != null) {
                    callback.onResult(response, "", "", "");
                } else {
                    // The back button opens MainActivity without finishing this activity.
                    new AlertDialog.Builder(IsiPulsaActivity_en.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.nointernet)
                            .setPositiveButton(R.string.kembali, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                }
                            }).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();

            // SessionManager
            SessionManager session = SessionManager.getInstance(getApplicationContext());
            HashMap<String, String> sessionDetails = session.getSessionDetails();
            // Requires the session to hold "idmem" and "kunci"; a missing entry makes toString()
            // throw on the main thread.
            memberId = sessionDetails.get("idmem").toString();
            key = sessionDetails.get("kunci").toString();

            // Mengatur setup ProgressDialog
            pDialog = new ProgressDialog(IsiPulsaActivity_en.this);

            pDialog.setTitle("Contacting Servers");
            pDialog.setMessage("Loading..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Checks the device's active network first, then that the server actually answers. Only a
     * passing check starts ProductLoader, so the two progress dialogs appear one after the other.
     */
    private class NetworkChecker extends AsyncTask<String, String, Boolean> {
        // ProgresDialog digunakan untuk menampilkan loading
        private ProgressDialog pDialog;


        protected Boolean doInBackground(String... args) {
            // cek koneksi internet yang aktif
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null
                    && activeNetwork.isConnected()) {
                // lakukan pengecekan koneksi ke server menggunakan URL kemudian ganti false menjadi true saat berhasil mendapatkan koneksi
                try {
                    // settings must already be set by onCreate before this task runs. Only the
                    // connect phase is limited to 3000 ms; no read timeout is set.
                    URL url = new URL(settings.serverUrl);
                    HttpURLConnection urlc = (HttpURLConnection) url
                            .openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    // Any status other than 200, including a redirect or a server error, counts as
                    // no connection.
                    if (urlc.getResponseCode() == 200) {
                        urlc.disconnect();
                        return true;
                    } else {
                        urlc.disconnect();
                        return false;
                    }

                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached when there is no connected active network or when opening the connection
            // threw.
            return false;
        }

        protected void onPostExecute(Boolean networkActive) {
            // Cek response | jika tidak ada koneksi internet dan response bernilai false dapatkan alert peringatan
            if (networkActive) {
                // Mengubah dialog menjadi dismis
                pDialog.dismiss();
                // The product fetch starts only here, after the server answered 200.
                new ProductLoader().execute();
            } else {
                pDialog.dismiss();
                new AlertDialog.Builder(IsiPulsaActivity_en.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.nointernet)
                        .setPositiveButton(R.string.kembali, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                            }
                        }).show();
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Mengatur setup ProgressDialog
            pDialog = new ProgressDialog(IsiPulsaActivity_en.this);

            pDialog.setTitle("Checking Network");
            pDialog.setMessage("Loading..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Starts the whole load chain: network check, then product fetch, then onResult.
     */
    public void checkNetwork()
    {
        new NetworkChecker().execute();
    }

    /**
     * Builds the lock prompt from the context returned by GlobalVariables.getCurrentContext(),
     * which onCreate and onResume set to this activity. The "masuk" button checks the entry
     * against the stored "setpassword" preference. On a match nothing else runs and the dialog
     * closes. A mismatch opens an error dialog offering a retry or an exit.
     */
    public void showPasswordDialog(){
        LayoutInflater li = LayoutInflater.from(GlobalVariables.getCurrentContext());
        View promptsView = li.inflate(R.layout.applockpassword, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                GlobalVariables.getCurrentContext());

        alertDialogBuilder.setView(promptsView);

        final EditText password_entry = promptsView
                .findViewById(R.id.password);


        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton(this.getApplicationContext().getString(R.string.masuk),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {


                        String enteredPassword = password_entry.getText().toString();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String storedPassword = sharedPreferences.getString("setpassword", null);

                        // A missing or empty stored password also counts as wrong, so the dialog
                        // can only be passed when a non-empty password is saved.
                        if (storedPassword == null || storedPassword.isEmpty() || !enteredPassword.equals(storedPassword)) {
                            String alertMsg = IsiPulsaActivity_en.this.getApplicationContext().getString(R.string.passwordsalah);
                            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalVariables.getCurrentContext());
                            builder.setTitle("Error");
                            builder.setMessage(alertMsg);


                            builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    // Clearing the shared flag makes the next onResume check the
                                    // app lock again.
                                    appState.setLockChecked(false);
                                    // Restarts MainActivity as the root of a new cleared task and
                                    // marks the intent with "keluar", then finishes this activity
                                    // so it cannot be returned to.
                                    Intent intent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.putExtra("keluar", true);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            builder.setNegativeButton(IsiPulsaActivity_en.this.getApplicationContext().getString(R.string.ulangi), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry opens a fresh password dialog; each wrong attempt
                                    // stacks another error dialog and prompt on top of the last.
                                    showPasswordDialog();
                                }
                            });

                            AlertDialog alertDialog = builder.create();

                            // show alert
                            alertDialog.show();
                        }
                    }
                })
                .setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        // Cancel on the prompt takes the same exit path as Cancel on the error
                        // dialog.
                        appState.setLockChecked(false);
                        Intent intent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("keluar", true);
                        startActivity(intent);
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();


        // show it
        alertDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain toolbar, list, operator and layoutPriceList, since later code
        // looks each one up by id.
        setContentView(R.layout.activity_pilih_produk_en);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Requires the application class to be GlobalVariables; otherwise this cast throws.
        appState = ((GlobalVariables)getApplicationContext());
        appState.setCurrentActivity(this);

        // load settings
        settings = new setting(this);

        toolbar.setNavigationIcon(R.mipmap.ic_home_white);
        // The home icon opens MainActivity without finishing this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        checkNetwork();

        callback = this;

        //hide soft keyboard
        findViewById(R.id.layoutPriceList).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * The lock prompt appears only when the app-wide flag is unset, "gunakanapplock" is true and a
     * non-empty password is stored. The flag is set before the dialog is shown, so later resumes
     * skip the prompt until a Cancel clears it. For example, with the lock enabled but
     * "setpassword" empty, the flag becomes true and no dialog appears.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Boolean lockChecked = appState.isLockChecked();
        Boolean useAppLock = false;
        if (!lockChecked)
        {
            appState.setLockChecked(true);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            useAppLock = sp.getBoolean("gunakanapplock", false);
            String password = sp.getString("setpassword", null);

            if (useAppLock == true) {
                if (password != null && !password.isEmpty()) {
                    showPasswordDialog();
                }
            }
        }


        // onCreate runs once, so this re-records the activity when returning from another screen;
        // showPasswordDialog builds its views from GlobalVariables.getCurrentContext().
        appState.setCurrentActivity(this);
    }
}
