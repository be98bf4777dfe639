/*
 * Lets the signed-in user view their username and phone and set a new password in the tammo_user
 * table on Parse. The fields are filled from the inherited arrTammoUser list. The save button
 * hands both password fields to changePass, which validates them and then looks up the user's row
 * by the id held in getSharedPreferences() before saving the md5 result. Reset only clears the two
 * password fields, and a successful save reuses it to empty them.
 */
package com.garlanix.tammo;

import android.os.Bundle;
import android.view.MenuItem;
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

import java.util.List;

public class UpdateInfoActivity extends BaseActivity {
    // widget declare
    private Button btnReset, btnSave;
    private EditText edUsername, edPhone, edPassword, edRePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_info);
        // Shows the up arrow in the action bar; onOptionsItemSelected handles it by finishing.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        edUsername = (EditText) findViewById(R.id.edUsername);
        edPhone = (EditText) findViewById(R.id.edPhone);
        edPassword = (EditText) findViewById(R.id.edPassword);
        edRePassword = (EditText) findViewById(R.id.edRePassword);
        btnReset = (Button) findViewById(R.id.btnReset);
        btnSave = (Button) findViewById(R.id.btnSave);

        // Assumes arrTammoUser already holds at least one user; index 0 is read as the current
        // account.
        edUsername.setText(arrTammoUser.get(0).getUsername());
        edPhone.setText(arrTammoUser.get(0).getPhone());

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edPassword.setText("");
                edRePassword.setText("");
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePass(edPassword.getText().toString(), edRePassword.getText().toString());
            }
        });
    }

    /**
     * change password to parse
     *
     * @param newPass, reNewPass
     */
    private void changePass(final String newPass, String reNewPass) {
        // Both fields empty means no password change is requested, so the success toast appears
        // without contacting the server.
        if (newPass.equals("") && reNewPass.equals("")) {
            Toast.makeText(context, getString(R.string.update_info_success), Toast.LENGTH_SHORT).show();
        } else if (!newPass.equals("") && reNewPass.equals("") || newPass.equals("") && !reNewPass.equals("")) {
            Toast.makeText(context, getString(R.string.can_not_null), Toast.LENGTH_SHORT).show();
        } else if (!newPass.equals("") && !reNewPass.equals("")) {
            if (!newPass.equals(reNewPass)) {
                Toast.makeText(context, getString(R.string.notif_password_do_not_match), Toast.LENGTH_SHORT).show();
            } else if (newPass.length() > 20 || newPass.length() <= 7) {
                Toast.makeText(context, getString(R.string.notif_password_7_20_character), Toast.LENGTH_SHORT).show();
            } else {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
                // The row is matched by objectId taken from the first stored preference entry, so
                // that list must not be empty.
                query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // Only a single matching row is updated; zero or several rows leave
                            // the password unchanged and show no toast.
                            if (objects.size() == 1) {
                                ParseObject changePassWord = objects.get(0);
                                changePassWord.put("password", md5(newPass));
                                changePassWord.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Toast.makeText(context, getString(R.string.update_info_success), Toast.LENGTH_SHORT).show();
                                            // Reuses the reset button's listener to clear both
                                            // password fields after a successful save.
                                            btnReset.performClick();
                                        } else {
                                            Toast.makeText(context, getString(R.string.notif_error_system), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.notif_error_get_data), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // After finish(), home still passes to the superclass, and that result is returned.
        return super.onOptionsItemSelected(item);
    }
}
