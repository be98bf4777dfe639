/*
 * Loads the signed-in user's card purchase records from the Parse class tammo_card_history, turns
 * each into a TammoPaymentHistory and shows them in the list through CustomListViewPaymentHistory.
 * onCreate finds the views before starting getPaymentHistory, because the query callback writes to
 * noNum and listView. Tapping a row reads the entry at the same position in arrPaymentHistory and
 * passes its fields to opennedDialogCard. That dialog shows the card details and can copy the code
 * to the clipboard. The home button finishes the activity.
 */
package com.garlanix.tammo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import custom.CustomListViewPaymentHistory;

import java.util.ArrayList;
import java.util.List;

public class PaymentHistoryActivity extends BaseActivity {
    private ListView listView;
    /**
     * Filled only by the query callback, and the adapter is built from this same list, so a row
     * position from the list indexes it directly.
     */
    private ArrayList<TammoPaymentHistory> arrPaymentHistory = new ArrayList<TammoPaymentHistory>();
    private CustomListViewPaymentHistory adapter;
    private TextView noNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(android.R.id.list);
        noNum = (TextView) findViewById(R.id.noNum);

        // Must run after the findViewById calls, since the callback uses noNum and listView.
        getPaymentHistory();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                opennedDialogCard(
                        arrPaymentHistory.get(position).getCodeCard(),
                        arrPaymentHistory.get(position).getSeriCard(),
                        arrPaymentHistory.get(position).getPriceCard(),
                        arrPaymentHistory.get(position).getTypeCard()
                );
            }
        });
    }

    private void getPaymentHistory() {
        // Not cancelable, so the screen stays blocked until the callback dismisses it, whether the
        // query succeeds or fails.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_card_history");
        // The first stored preference entry is taken as the current user, and only rows whose
        // user_id equals its id are returned.
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Dismissed before any branch, so the error path also clears it.
                progressDialog.dismiss();

                if(e == null){
                    // On an empty result nothing changes: noNum keeps the visibility it has in the
                    // layout and no adapter is set.
                    if(objects.size() > 0){
                        noNum.setVisibility(View.GONE);
                        for (ParseObject getPH: objects){
                            TammoPaymentHistory tammoPaymentHistory = new TammoPaymentHistory(
                                    getPH.getString("typecard"),
                                    getPH.getString("seri"),
                                    getPH.getString("code"),
                                    formatDateToStringWithTimeZone(getPH.getCreatedAt()),
                                    getPH.getInt("price")
                            );
                            arrPaymentHistory.add(tammoPaymentHistory);
                        }
                        // The adapter is created once, after the loop, from the complete list.
                        adapter = new CustomListViewPaymentHistory(context, arrPaymentHistory);
                        listView.setAdapter(adapter);
                    }
                } else {
                    // On failure the list and noNum are left as they were and only a toast is
                    // shown.
                    Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * codeC is final because the copy button's listener captures it.
     */
    private void opennedDialogCard(final String codeC, String seriC, int priceC, String typeC) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(getString(R.string.receive_gift));
        dialog.setContentView(R.layout.card_info);

        EditText txtCodeCard = (EditText) dialog.findViewById(R.id.txtCodeCard);
        EditText txtSeriCard = (EditText) dialog.findViewById(R.id.txtSeriCard);
        EditText txtDenominations = (EditText) dialog.findViewById(R.id.txtDenominations);
        EditText txtTypeCard = (EditText) dialog.findViewById(R.id.txtTypeCard);
        Button btnCopy = (Button) dialog.findViewById(R.id.btnCopy);
        Button btnRecharge = (Button) dialog.findViewById(R.id.btnRecharge);

        txtCodeCard.setText(codeC);
        txtSeriCard.setText(seriC);
        // Only prices 10, 20 and 50 map to a label; any other value, for example 100, leaves
        // txtDenominations with its layout default.
        switch (priceC)
        {
            case 10: txtDenominations.setText(getString(R.string.price10k));break;
            case 20: txtDenominations.setText(getString(R.string.price20k));break;
            case 50: txtDenominations.setText(getString(R.string.price50k));break;
        }
        txtTypeCard.setText(typeC);

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                // The clip label is the code_card string, while the copied text is the raw card
                // code.
                ClipData clipData = ClipData.newPlainText(getString(R.string.code_card), codeC);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(context, getString(R.string.copied), Toast.LENGTH_SHORT).show();
            }
        });

        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recharge only shows a toast.
                Toast.makeText(context, getString(R.string.feature_not_active), Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every item, including home after finish(), is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
