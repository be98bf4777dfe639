/*
 * Lets a new user create an account in the tammo_user table of a Parse backend. The register
 * button checks the three fields locally, then runs two background queries in sequence. The first
 * looks for a row with the same username; the second, inside doRegister, looks for a row with the
 * same emeiphone value. A new row is saved only when both come back empty. Each Parse callback
 * reports its outcome with a toast, and the login button leaves this screen for LoginActivity.
 */
package com.garlanix.tammo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity {
    // widget declare
    private EditText edUsername, edPassword, edRePassword;
    private Button btnRegister, btnLogin;
    /**
     * Kept as a field because inside the anonymous listeners and callbacks below, this refers to
     * the listener, not the activity.
     */
    private final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Starts with the soft keyboard hidden until a field is tapped.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        edUsername = (EditText) findViewById(R.id.edUsername);
        edPassword = (EditText) findViewById(R.id.edPassword);
        edRePassword = (EditText) findViewById(R.id.edRePassword);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order and stop at the first failure, so an empty field is
                // reported before a mismatch or a length problem.
                if (edUsername.getText().toString().equals("") || edPassword.getText().toString().equals("") || edRePassword.getText().toString().equals("")) {
                    Toast.makeText(context, getString(R.string.notif_not_enough_info), Toast.LENGTH_SHORT).show();
                } else if (!edPassword.getText().toString().equals(edRePassword.getText().toString())) {
                    Toast.makeText(context, getString(R.string.notif_password_do_not_match), Toast.LENGTH_SHORT).show();
                } else if (edUsername.getText().toString().length() > 20 || edUsername.getText().toString().length() < 5) {
                    Toast.makeText(context, getString(R.string.notif_username_5_20_character), Toast.LENGTH_SHORT).show();
                } else if (edPassword.getText().toString().length() > 20 || edPassword.getText().toString().length() <= 7) {
                    Toast.makeText(context, getString(R.string.notif_password_7_20_character), Toast.LENGTH_SHORT).show();
                } else {
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.get_data_system));
                    // Not cancelable, so the user cannot dismiss it and send a second request
                    // while the username lookup runs.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Collects the usernames returned by the query; only whether the list is empty
                    // matters below.
                    final ArrayList<String> tammoUserArray = new ArrayList<>();

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
                    query.whereEqualTo("username", edUsername.getText().toString());
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> parseObjects, ParseException e) {
                            // Dismissed first, so it closes on both the success and the error
                            // path.
                            progressDialog.dismiss();
                            if (e == null) {
                                for (ParseObject getTammoUser : parseObjects) {
                                    tammoUserArray.add(getTammoUser.getString("username"));
                                }
                                if (tammoUserArray.size() > 0) {
                                    Toast.makeText(context, getString(R.string.notif_account_already_exits), Toast.LENGTH_SHORT).show();
                                }else {
                                    // The fields are read again here, after the lookup returns,
                                    // and passed on to doRegister.
                                    doRegister(edUsername.getText().toString(), edPassword.getText().toString());
                                }
                            } else {
                                Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        // switch to activity LoginActivity
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLogin = new Intent(context, LoginActivity.class);
                // finish() removes this screen from the back stack, so Back from the login screen
                // does not return here; the intent is still started afterwards.
                finish();
                startActivity(intentLogin);
            }
        });
    }

    // register account to parse
    private void doRegister(final String username,final String password) {
        // check if phone exist in tammo_user table;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        // Second gate: one account per value of getEMEIPhone(). Any existing row with that value
        // blocks registration with the once-device toast.
        query.whereEqualTo("emeiphone", getEMEIPhone());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> getUser, ParseException e) {
                if (e == null) {
                    if (getUser.size() == 0) {
                        // show processdialog to wait server
                        final ProgressDialog progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(getString(R.string.registing));
                        progressDialog.show();
                        // New rows start with zero money, permistion 1, banned false, and empty
                        // phone, ref_code and ref_user. The password is stored only as the result
                        // of md5. The device fields come from inherited BaseActivity helpers.
                        ParseObject tammoUser = new ParseObject("tammo_user");
                        tammoUser.put("username", username);
                        tammoUser.put("password", md5(password));
                        tammoUser.put("phone", "");
                        tammoUser.put("money", 0);
                        tammoUser.put("permistion", 1);
                        tammoUser.put("banned", false);
                        tammoUser.put("emeiphone", getEMEIPhone());
                        tammoUser.put("currentip", getCurrentIP());
                        tammoUser.put("devicename", getPhoneName());
                        tammoUser.put("ref_code", "");
                        tammoUser.put("ref_user", "");
                        tammoUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // Fields are cleared only after a successful save, so after a
                                    // failure the user can retry without retyping.
                                    edUsername.setText("");
                                    edPassword.setText("");
                                    edRePassword.setText("");
                                    Toast.makeText(context, getString(R.string.notif_register_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, getString(R.string.notif_error_system), Toast.LENGTH_SHORT).show();
                                }
                                // Dismissed after either outcome of the save.
                                progressDialog.dismiss();
                            }
                        });
                    }else {
                        Toast.makeText(context,getString(R.string.notif_once_device),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A failed device lookup shows the same data error as a failed username
                    // lookup, and no row is created.
                    Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
