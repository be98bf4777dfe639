/*
 * Signs a user in against the tammo_user table on a Parse server, stores the result in the private
 * tammo_login preferences, then closes; it also links to registration and shows a blocking dialog
 * on devices flagged by checkEmulator. The login handler queries by username and the md5 of the
 * password, maps each match to a TammoLogin and acts on the count of matches. With one match, an
 * active user with permission is saved, while a banned user or one without permission gets a
 * refusal dialog. No match clears the form, and more than one is reported as a system error.
 */
package com.garlanix.tammo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {

    private EditText edUsername;
    private EditText edPassword;
    private Button btnRegister;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        edUsername = (EditText) findViewById(R.id.edUsername);
        edPassword = (EditText) findViewById(R.id.edPassword);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentRegister = new Intent(context, RegisterActivity.class);
                // This screen finishes before registration starts, so going back from there does
                // not return here.
                finish();
                startActivity(intentRegister);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; otherwise only a toast is shown and no query
                // runs.
                if (!edUsername.getText().toString().equals("") && !edPassword.getText().toString().equals("")) {
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.get_data_system));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Filled inside the callback, which runs after the query completes, so it is
                    // read only there.
                    final ArrayList<TammoLogin> tammoUserArray = new ArrayList<>();

                    ParseQuery<ParseObject> queryUser = ParseQuery.getQuery("tammo_user");
                    queryUser.whereEqualTo("username", edUsername.getText().toString());
                    // Passwords are matched as the digest from BaseActivity.md5, so the entered
                    // text is hashed the same way before the comparison.
                    queryUser.whereEqualTo("password", BaseActivity.md5(edPassword.getText().toString()));
                    queryUser.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException e) {
                            // Dismissed first so the progress dialog closes on every outcome,
                            // success or error.
                            progressDialog.dismiss();
                            if (e == null) {
                                for (ParseObject getTammoUser : list) {
                                    TammoLogin tammoUser = new TammoLogin(
                                            getTammoUser.getObjectId(),
                                            getTammoUser.getString("username"),
                                            getTammoUser.getInt("permistion"),
                                            getTammoUser.getBoolean("banned")
                                    );
                                    tammoUserArray.add(tammoUser);
                                }
                                if (tammoUserArray.size() == 1) {
                                    // The banned flag is checked before permission. A permission
                                    // below 1 refuses access even for a user who is not banned.
                                    if(tammoUserArray.get(0).isBanned()) {
                                        openAlertDialogLogin(getString(R.string.error_login), getString(R.string.notif_account_banned));
                                    } else if (tammoUserArray.get(0).getPermistion() < 1) {
                                        openAlertDialogLogin(getString(R.string.error_login), getString(R.string.notif_account_not_access));
                                    } else {
                                        // commit writes these values synchronously, before finish
                                        // closes the screen.
                                        String prefName = "tammo_login";
                                        SharedPreferences sharedPreferences = getSharedPreferences(prefName, MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("id", tammoUserArray.get(0).getId());
                                        editor.putString("username", tammoUserArray.get(0).getUsername());
                                        editor.putInt("permistion", tammoUserArray.get(0).getPermistion());
                                        editor.putBoolean("banned", tammoUserArray.get(0).isBanned());
                                        editor.commit();
                                        finish();
                                    }
                                } else if (tammoUserArray.size() == 0) {
                                    Toast.makeText(context, getString(R.string.notif_login_faild), Toast.LENGTH_SHORT).show();
                                    edUsername.setText("");
                                    edPassword.setText("");
                                } else {
                                    Toast.makeText(context, getString(R.string.notif_error_system), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(context, getString(R.string.notif_not_enough_info), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the check on every resume also covers returning to this screen from another app.
        checkEmulator();
    }

    /**
     * Shows a non-cancelable dialog whose OK button finishes the activity in any of three cases.
     * These are when getPhoneName returns an empty string, when a launchable package with the
     * fixed name below is installed, or when getEMEIPhone returns the fixed string below.
     */
    private void checkEmulator() {
        Intent intentCheckEmulator = context.getPackageManager().getLaunchIntentForPackage("com.genymotion.superuser"); // - Virtual Device
        if (getPhoneName().equals("") || intentCheckEmulator != null || getEMEIPhone().equals("000000000000000")) {
            new AlertDialog.Builder(context)
                    .setTitle(getString(R.string.notification))
                    .setMessage(getString(R.string.device_not_support))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

}
