/*
 * Builds the profile screen by inflating its rows and wiring each to an action. The actions are an
 * SMS activation prompt, the update-info, activation-history and payment-history screens, a
 * support dialog that saves a tammo_support record, an about dialog, a share intent and logout.
 * onCreateView also starts a Handler loop that runs every 500 ms until onDestroyView removes it.
 * Each tick reads the user's tammo_user record: it shows the stored ref_code in txtRef or writes
 * one if it is empty, and it shows layoutActivePhone only while the phone field is empty. Every
 * query and record uses the id of the first entry from getSharedPreferences().
 */
package com.garlanix.tammo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class ProfileFragment extends BaseFragment{

    private LinearLayout layoutInputCode, layoutUpdateInfo, layoutHistoryActivate, layoutHistoryReward, layoutSupport, layoutAbout, layoutShare, layoutLogout;
    private LinearLayout layoutActivePhone;
    private TextView txtRef;
    /**
     * Written only by checkRefCode's callback: true once the user record holds a non-empty
     * ref_code.
     */
    private boolean checkRefCode = false;
    /**
     * Starts empty and is set by getRefCode's callback. onCreateView copies it into txtRef, so a
     * recreated view shows the last fetched code until the next poll updates it.
     */
    private String refCode = "";
    private Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profiles, container, false);

        txtRef = (TextView) v.findViewById(R.id.txtRef);
        layoutActivePhone = (LinearLayout) v.findViewById(R.id.layoutActivePhone);
        layoutInputCode = (LinearLayout) v.findViewById(R.id.layoutInputCode);
        layoutUpdateInfo = (LinearLayout) v.findViewById(R.id.layoutUpdateInfo);
        layoutHistoryActivate = (LinearLayout) v.findViewById(R.id.layoutHistoryActivate);
        layoutHistoryReward = (LinearLayout) v.findViewById(R.id.layoutHistoryReward);
        layoutSupport = (LinearLayout) v.findViewById(R.id.layoutSupport);
        layoutAbout = (LinearLayout) v.findViewById(R.id.layoutAbout);
        layoutShare = (LinearLayout) v.findViewById(R.id.layoutShare);
        layoutLogout = (LinearLayout) v.findViewById(R.id.layoutLogout);

        // On the first view this is empty; the polling loop fills txtRef once the record is read.
        txtRef.setText(refCode);

        layoutActivePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt text and the SMS body both embed the user's id; the positive button
                // sends the message directly through SmsManager rather than opening a messaging
                // app.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.active))
                        .setMessage("Soạn ON TAMMO " + getSharedPreferences().get(0).getId() + " gửi 8085 (500đ)")
                        .setCancelable(false)
                        .setPositiveButton(getActivity().getString(R.string.send_sms), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try{
                                    SmsManager smsManager = SmsManager.getDefault();
                                    // The sent and delivery intents are null, so no delivery
                                    // result comes back; only an exception thrown here produces
                                    // the failure toast.
                                    smsManager.sendTextMessage("8085", null, "ON TAMMO " + getSharedPreferences().get(0).getId(), null, null);
                                } catch (Exception e){
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.active_faild), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });

        layoutUpdateInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentUpdateInfo = new Intent(getActivity(), UpdateInfoActivity.class);
                startActivity(intentUpdateInfo);
            }
        });

        layoutHistoryActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentHistoryActivate = new Intent(getActivity(), HistoryActivity.class);
                startActivity(intentHistoryActivate);
            }
        });

        layoutHistoryReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentHistoryPayment = new Intent(getActivity(), PaymentHistoryActivity.class);
                startActivity(intentHistoryPayment);
            }
        });

        layoutSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so the nested button listeners can dismiss it.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.support);
                dialog.setTitle(getActivity().getString(R.string.support));

                final EditText edTitle = (EditText) dialog.findViewById(R.id.edTitle);
                final EditText edMessages = (EditText) dialog.findViewById(R.id.edMessages);
                Button btnCall = (Button) dialog.findViewById(R.id.btnCall);
                Button btnSendContact = (Button) dialog.findViewById(R.id.btnSendContact);

                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call at once instead of opening the dialer, which
                        // on Android requires the CALL_PHONE permission.
                        Uri uri = Uri.parse("tel:" + getActivity().getString(R.string.hotline));
                        Intent intentCall = new Intent(Intent.ACTION_CALL, uri);
                        startActivity(intentCall);
                        dialog.dismiss();
                    }
                });

                btnSendContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields must be non-empty; whitespace counts as content, so a title
                        // of a single space passes.
                        if(!edTitle.getText().toString().equals("") && !edMessages.getText().toString().equals("")){
                            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getActivity().getString(R.string.waiting));
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            ParseObject sendSupport = new ParseObject("tammo_support");
                            sendSupport.put("user_id", getSharedPreferences().get(0).getId());
                            sendSupport.put("title", edTitle.getText().toString());
                            sendSupport.put("messages", edMessages.getText().toString());
                            sendSupport.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Both dialogs are closed before the detach check, so they
                                    // close even if the fragment has left its activity.
                                    progressDialog.dismiss();
                                    dialog.dismiss();
                                    // A detached fragment gets null from getActivity, which the
                                    // toasts below need.
                                    if (getActivity() == null) return;
                                    if(e == null){
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.send_faild), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.can_not_null), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                dialog.show();
            }
        });

        layoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated without a parent because the AlertDialog provides the container through
                // setView.
                View dialogGioiThieu = getActivity().getLayoutInflater().inflate(R.layout.about, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setView(dialogGioiThieu);
                builder.show();
            }
        });

        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSend = new Intent().setAction(Intent.ACTION_SEND);
                intentSend.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.text_share_app));
                intentSend.setType("text/plain");
                startActivity(intentSend);
            }
        });

        layoutLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored user and opens the login screen; the activity hosting this
                // fragment is not finished here.
                clearSharedPreferences();
                Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
                startActivity(intentLogin);
            }
        });

        // Starts the polling loop, which onDestroyView stops.
        handler.postDelayed(reloadActivity, 500);

        return v;
    }

    /**
     * Each tick fires two queries on tammo_user, and checkRefCode's callback fires a third. It
     * reschedules itself until onDestroyView removes it.
     */
    private Runnable reloadActivity = new Runnable() {
        // The two checks start asynchronous queries, so their callbacks can arrive in any order.
        // The next tick is scheduled whether or not the previous queries have returned, so queries
        // from consecutive ticks can overlap.
        @Override
        public void run() {
            checkRefCode();
            checkActivePhone();
            handler.postDelayed(reloadActivity, 500);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal the runnable keeps reposting itself, and its callbacks would keep
        // updating txtRef and layoutActivePhone from the destroyed view.
        handler.removeCallbacks(reloadActivity);
    }

    /**
     * findInBackground returns before the callback runs, so the returned value is whatever the
     * previous completed callback stored. reloadActivity ignores the result.
     */
    private boolean checkRefCode(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Skips all work once the fragment has been detached from its activity.
                if (getActivity() == null) return;
                if(e == null){
                    // objectId matches at most one record; zero results, or a failed query, leave
                    // the state unchanged until the next tick.
                    if(objects.size() == 1){
                        // An empty ref_code leads to one being written; otherwise the code is
                        // shown at once and also fetched again into refCode.
                        if(objects.get(0).getString("ref_code").equals("")){
                            checkRefCode = false;
                            updateRefCode();
                        } else {
                            checkRefCode = true;
                            // getRefCode runs the same query a second time only to store the value
                            // in refCode, while txtRef is set from this result.
                            getRefCode();
                            txtRef.setText(objects.get(0).getString("ref_code"));
                        }
                    }
                }
            }
        });
        return checkRefCode;
    }

    private void updateRefCode() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (getActivity() == null) return;
                if(e == null){
                    if(objects.size() == 1){
                        ParseObject ref = objects.get(0);
                        // The new code is the first five characters of the user's id, e.g. id
                        // a1B2c3D4e5 gives a1B2c. The save has no callback, so if it does not
                        // complete the field stays empty and the next tick tries again.
                        ref.put("ref_code", getSharedPreferences().get(0).getId().substring(0, 5));
                        ref.saveInBackground();
                    }
                }
            }
        });
    }

    /**
     * Only writes the refCode field, so it runs even after the fragment is detached.
     */
    private void getRefCode() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e == null){
                    if(objects.size() == 1){
                        refCode = objects.get(0).getString("ref_code");
                    }
                }
            }
        });
    }

    /**
     * Keeps the activation row in step with the server: it is visible only while the stored phone
     * is an empty string.
     */
    private void checkActivePhone() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On a query error or no match, the row keeps its current visibility.
                if(e == null){
                    if(objects.size() == 1){
                        if(objects.get(0).getString("phone").equals("")){
                            layoutActivePhone.setVisibility(View.VISIBLE);
                        } else {
                            layoutActivePhone.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, separately from the 500 ms polling loop.
        checkInfoFromSystem();
    }
}
