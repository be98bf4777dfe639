/*
 * Shows a grid of prepaid top-up cards in three types and three prices, and hands a stored card to
 * the user in exchange for account money. Each image's look comes from a Parse query on the card
 * class; a tap runs a chain of nested background queries that checks the user's balance, stock,
 * phone and waiting time. Only then does it delete the card, log it to history, charge the balance
 * and show the code. A self-reposting runnable keeps the shared updateAt string current from the
 * newest history entry. The tap flow reads updateAt to decide whether enough time has passed since
 * the last claim.
 */
package com.garlanix.tammo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.List;

/**
 * The fragment owns all its state in fields. Every server call is asynchronous, so results arrive
 * on Parse callbacks, and most of those callbacks stop early once the fragment has no activity.
 */
public class PaymentFragment extends BaseFragment {

    /**
     * Nine tappable images form a grid of three card types by three prices. Each one is swapped
     * between a "_yes" and a "_no" drawable by checkCardFromSystem.
     */
    private ImageView imgViettel10k, imgViettel20k, imgViettel50k;
    private ImageView imgMobi10k, imgMobi20k, imgMobi50k;
    private ImageView imgVina10k, imgVina20k, imgVina50k;
    /**
     * Pulling this layout down re-runs the stock check for all nine images.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created on the thread that builds the fragment, so the runnables it posts run on that same
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Time of the user's most recent claim, formatted as text and compared with the current time
     * before a card is handed out. It stays empty until getLastTime's first query answers, which
     * is at least 500 ms after the view is created.
     */
    private String updateAt = "";

    /**
     * Polls the last-claim time: each run starts a new history query and then schedules itself
     * again. It keeps running every 500 ms until onDestroyView removes it.
     */
    private Runnable reloadActivity = new Runnable() {
        public void run() {
            getLastTime();
            // Reposting from inside run is what makes this a loop; one post from onCreateView
            // starts it.
            handler.postDelayed(reloadActivity, 500);
        }
    };
    /**
     * Inflates the layout, looks up the views, starts one stock check and wires each image to a
     * claim for its own type and price. It then starts the polling loop. getActivity is used all
     * through here, so this must run while the fragment is attached.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment, container, false);

        // =============================== Ánh xạ ===============================
        imgViettel10k = (ImageView) v.findViewById(R.id.imgViettel10k);
        imgViettel20k = (ImageView) v.findViewById(R.id.imgViettel20k);
        imgViettel50k = (ImageView) v.findViewById(R.id.imgViettel50k);
        imgMobi10k = (ImageView) v.findViewById(R.id.imgMobi10k);
        imgMobi20k = (ImageView) v.findViewById(R.id.imgMobi20k);
        imgMobi50k = (ImageView) v.findViewById(R.id.imgMobi50k);
        imgVina10k = (ImageView) v.findViewById(R.id.imgVina10k);
        imgVina20k = (ImageView) v.findViewById(R.id.imgVina20k);
        imgVina50k = (ImageView) v.findViewById(R.id.imgVina50k);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

        // The refresh spinner cycles between these two color resources.
        swipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.red);

        // Sets the initial yes/no image for all nine slots; until the queries answer, the layout's
        // own images show.
        checkCard();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fresh Handler is used here, so this delayed task is not covered by the
                // removeCallbacks in onDestroyView.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        checkCard();
                        // Stops the spinner right after the checks are started, not after their
                        // answers arrive.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1500);
            }
        });

        // =============================== Chọn các mệnh giá thẻ khác nhau ===============================
        imgViettel10k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The price is passed in thousands. For example, 10 here becomes a required
                // balance of 10000 inside getCardFromSystem.
                getCardFromSystem(getActivity().getString(R.string.type_card_viettel), 10);
            }
        });

        imgViettel20k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_viettel), 20);
            }
        });

        imgViettel50k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_viettel), 50);
            }
        });

        imgMobi10k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_mobi), 10);
            }
        });

        imgMobi20k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_mobi), 20);
            }
        });

        imgMobi50k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_mobi), 50);
            }
        });

        imgVina10k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_vina), 10);
            }
        });

        imgVina20k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_vina), 20);
            }
        });

        imgVina50k.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCardFromSystem(getActivity().getString(R.string.type_card_vina), 50);
            }
        });
        // Starts the polling loop so that updateAt is filled before the user is likely to tap a
        // card.
        handler.postDelayed(reloadActivity, 500);
        return v;
    }

    /**
     * Removing the callbacks here stops the 500 ms loop; without it the loop would keep querying
     * after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(reloadActivity);
    }

    // =============================== Kiểm tra xem có còn thẻ hay không ===============================
    private void checkCardFromSystem(final String typeC, final int priceC) {

        // Looks for any card row whose typecard and price both match. One row is enough to mark
        // the slot as in stock.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_card");
        query.whereEqualTo("typecard", typeC);
        query.whereEqualTo("price", priceC);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // The answer can arrive after the fragment is detached, and the string lookups
                // below need an activity.
                if (getActivity() == null) return;
                if (e == null) {

                    // A failed query skips both branches, so the image keeps whatever it showed
                    // before.
                    if (objects.size() > 0) {

                        // The type is matched against the same string resources that the callers
                        // pass in. A type or price outside the three known values changes no
                        // image.
                        if (typeC.equals(getActivity().getString(R.string.type_card_viettel))) {

                            switch (priceC) {
                                case 10:
                                    imgViettel10k.setImageResource(R.drawable.viettel10k_yes);
                                    break;
                                case 20:
                                    imgViettel20k.setImageResource(R.drawable.viettel20k_yes);
                                    break;
                                case 50:
                                    imgViettel50k.setImageResource(R.drawable.viettel50k_yes);
                                    break;
                            }
                        }

                        if (typeC.equals(getActivity().getString(R.string.type_card_mobi))) {

                            switch (priceC) {
                                case 10:
                                    imgMobi10k.setImageResource(R.drawable.mobi10k_yes);
                                    break;
                                case 20:
                                    imgMobi20k.setImageResource(R.drawable.mobi20k_yes);
                                    break;
                                case 50:
                                    imgMobi50k.setImageResource(R.drawable.mobi50k_yes);
                                    break;
                            }
                        }

                        if (typeC.equals(getActivity().getString(R.string.type_card_vina))) {

                            switch (priceC) {
                                case 10:
                                    imgVina10k.setImageResource(R.drawable.vina10k_yes);
                                    break;
                                case 20:
                                    imgVina20k.setImageResource(R.drawable.vina20k_yes);
                                    break;
                                case 50:
                                    imgVina50k.setImageResource(R.drawable.vina50k_yes);
                                    break;
                            }
                        }

                    } else {

                        // No matching row, so the same slot is switched to its "_no" drawable.
                        if (typeC.equals(getActivity().getString(R.string.type_card_viettel))) {

                            switch (priceC) {
                                case 10:
                                    imgViettel10k.setImageResource(R.drawable.viettel10k_no);
                                    break;
                                case 20:
                                    imgViettel20k.setImageResource(R.drawable.viettel20k_no);
                                    break;
                                case 50:
                                    imgViettel50k.setImageResource(R.drawable.viettel50k_no);
                                    break;
                            }
                        }

                        if (typeC.equals(getActivity().getString(R.string.type_card_mobi))) {

                            switch (priceC) {
                                case 10:
                                    imgMobi10k.setImageResource(R.drawable.mobi10k_no);
                                    break;
                                case 20:
                                    imgMobi20k.setImageResource(R.drawable.mobi20k_no);
                                    break;
                                case 50:
                                    imgMobi50k.setImageResource(R.drawable.mobi50k_no);
                                    break;
                            }
                        }

                        if (typeC.equals(getActivity().getString(R.string.type_card_vina))) {

                            switch (priceC) {
                                case 10:
                                    imgVina10k.setImageResource(R.drawable.vina10k_no);
                                    break;
                                case 20:
                                    imgVina20k.setImageResource(R.drawable.vina20k_no);
                                    break;
                                case 50:
                                    imgVina50k.setImageResource(R.drawable.vina50k_no);
                                    break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Fires nine independent queries, one per type and price pair. They answer in any order and
     * each updates only its own image.
     */
    private void checkCard() {

        // =============================== Kiểm tra xem có còn thẻ hay không ===============================
        checkCardFromSystem(getActivity().getString(R.string.type_card_viettel), 10);
        checkCardFromSystem(getActivity().getString(R.string.type_card_viettel), 20);
        checkCardFromSystem(getActivity().getString(R.string.type_card_viettel), 50);

        checkCardFromSystem(getActivity().getString(R.string.type_card_mobi), 10);
        checkCardFromSystem(getActivity().getString(R.string.type_card_mobi), 20);
        checkCardFromSystem(getActivity().getString(R.string.type_card_mobi), 50);

        checkCardFromSystem(getActivity().getString(R.string.type_card_vina), 10);
        checkCardFromSystem(getActivity().getString(R.string.type_card_vina), 20);
        checkCardFromSystem(getActivity().getString(R.string.type_card_vina), 50);
    }

    // =============================== Trích thẻ có sẵn trong hệ thống ===============================
    private void getCardFromSystem(final String typeC, final int priceC) {

        // The non-cancelable dialog blocks further taps until the first user query answers; it is
        // dismissed before any of the later steps run.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.waiting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // =============================== Kiểm tra lỗi khi user không tồn tại ===============================
        ParseQuery<ParseObject> queryUser = ParseQuery.getQuery("tammo_user");
        // Uses the id of the first entry returned by getSharedPreferences as the Parse objectId of
        // the current user.
        queryUser.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        queryUser.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Dismissed first, so the dialog closes even when the fragment is detached or the
                // query failed.
                progressDialog.dismiss();
                // If the query failed or did not return exactly one user, the tap ends silently
                // with no message.
                if (getActivity() == null) return;
                if (e == null) {

                    if (objects.size() == 1) {

                        // Appending "000" to the price in thousands gives the full amount. For
                        // example, 50 becomes "50000", parsed as 50000, and the balance must be at
                        // least that.
                        if (objects.get(0).getInt("money") >= Integer.parseInt(priceC + "000")) {

                            // Stock is looked up again at tap time, because the images may be out
                            // of date.
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_card");
                            query.whereEqualTo("typecard", typeC);
                            query.whereEqualTo("price", priceC);

                            query.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    if (getActivity() == null) return;
                                    if (e == null) {

                                        // Another tap can take the last card between the image
                                        // check and this query, which is why the empty case is
                                        // handled here.
                                        if (objects.size() == 0) {
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.not_enough_card), Toast.LENGTH_LONG).show();
                                        } else {
                                            // The fields of the first matching card are kept so
                                            // the same card can be found again, deleted, logged
                                            // and shown.
                                            final String typeCard = objects.get(0).getString("typecard");
                                            final String seriCard = objects.get(0).getString("seri");
                                            final String codeCard = objects.get(0).getString("code");
                                            final int priceCard = objects.get(0).getInt("price");

                                            // The user is fetched a second time here to read the
                                            // phone field; the balance check above used the first
                                            // fetch.
                                            ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
                                            query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
                                            query.findInBackground(new FindCallback<ParseObject>() {
                                                @Override
                                                public void done(List<ParseObject> objects, ParseException e) {
                                                    if (getActivity() == null) return;
                                                    if (e == null) {

                                                        if (objects.size() == 1) {

                                                            // An empty phone value blocks the claim, with a
                                                            // short account-not-active message.
                                                            if (objects.get(0).getString("phone").equals("")) {
                                                                Toast.makeText(getActivity(), getActivity().getString(R.string.account_not_active), Toast.LENGTH_SHORT).show();
                                                            } else {

                                                                // Builds the current time in the same unpadded
                                                                // year-month-day hour:minute:second form that
                                                                // getLastTime uses for its fallback. For example,
                                                                // minute 5 is written as 5, not 05.
                                                                Calendar c = Calendar.getInstance();
                                                                String timeNow = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);

                                                                // =============================== Kiểm tra xem đã hơn 12h hay chưa? chưa thì cấm cho đến khi đủ 12h ===============================
                                                                if(checkTimePayment(updateAt, timeNow) >= 12) {

                                                                    // Matches on all four saved fields, so only rows
                                                                    // identical to the chosen card are removed.
                                                                    ParseQuery<ParseObject> deleteCard = ParseQuery.getQuery("tammo_card");
                                                                    deleteCard.whereEqualTo("typecard", typeCard);
                                                                    deleteCard.whereEqualTo("seri", seriCard);
                                                                    deleteCard.whereEqualTo("code", codeCard);
                                                                    deleteCard.whereEqualTo("price", priceCard);
                                                                    deleteCard.findInBackground(new FindCallback<ParseObject>() {
                                                                        @Override
                                                                        public void done(List<ParseObject> objects, ParseException e) {
                                                                            if (getActivity() == null) return;
                                                                            if (e == null) {

                                                                                // No row found means the card was already taken, and
                                                                                // the else branch shows an error instead of the
                                                                                // code.
                                                                                if (objects.size() > 0) {

                                                                                    for (ParseObject del : objects) {
                                                                                        // Each matching row is queued for deletion.
                                                                                        // deleteEventually does not wait, so the steps below
                                                                                        // run before the deletion is confirmed.
                                                                                        del.deleteEventually();
                                                                                    }

                                                                                    // =============================== Sau khi xóa card thì add nó vào lịch sử giao dịch ===============================
                                                                                    addCardHistory(typeCard, seriCard, codeCard, priceCard);

                                                                                    // =============================== Cập nhật lại số tiền ===============================
                                                                                    updateMoney(priceC);

                                                                                    // =============================== Kiểm tra xem còn thẻ hay không ===============================
                                                                                    checkCard();

                                                                                    // The code is shown last, after history, balance and
                                                                                    // stock updates have all been started.
                                                                                    opennedDialogCard(codeCard, seriCard, priceCard, typeCard);
                                                                                    // =============================== Nếu không có mã thẻ thì báo lỗi ===============================
                                                                                } else {
                                                                                    Toast.makeText(getActivity(), getActivity().getString(R.string.error_when_get_card), Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            }
                                                                        }
                                                                    });

                                                                } else {
                                                                    // Claim refused because the time since updateAt is
                                                                    // still under the limit. The message shows updateAt
                                                                    // and 12 minus checkTimePayment's result. For
                                                                    // example, a result of 5 shows 7.
                                                                    new AlertDialog.Builder(getActivity())
                                                                            .setTitle(getString(R.string.notification))
                                                                            .setMessage(getString(R.string.updateAtPayment) + " " + updateAt + "\n"
                                                                                    + getString(R.string.please_wait_hour) + " " + (12 - checkTimePayment(updateAt, timeNow)) +" " + getString(R.string.for_payment))
                                                                            .setCancelable(false)
                                                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.cancel();
                                                                                }
                                                                            })
                                                                            .create()
                                                                            .show();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } else {
                            // The balance is below the full amount, so no card query is made.
                            Toast.makeText(getActivity(), getActivity().getString(R.string.not_enough_money), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    // =============================== Hiển thị ra số thẻ để user nạp thẻ ===============================
    private void opennedDialogCard(final String codeC, String seriC, int priceC, String typeC) {

        // Shows one claimed card, with code, serial, price label and type in a dialog built from
        // the card_info layout.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(getActivity().getString(R.string.receive_gift));
        dialog.setContentView(R.layout.card_info);

        EditText txtCodeCard = (EditText) dialog.findViewById(R.id.txtCodeCard);
        EditText txtSeriCard = (EditText) dialog.findViewById(R.id.txtSeriCard);
        EditText txtDenominations = (EditText) dialog.findViewById(R.id.txtDenominations);
        EditText txtTypeCard = (EditText) dialog.findViewById(R.id.txtTypeCard);

        Button btnCopy = (Button) dialog.findViewById(R.id.btnCopy);
        Button btnRecharge = (Button) dialog.findViewById(R.id.btnRecharge);

        txtCodeCard.setText(codeC);
        txtSeriCard.setText(seriC);

        // Only prices 10, 20 and 50 have a label; any other value leaves the price field at the
        // layout's default.
        switch (priceC) {
            case 10:
                txtDenominations.setText(getActivity().getString(R.string.price10k));
                break;
            case 20:
                txtDenominations.setText(getActivity().getString(R.string.price20k));
                break;
            case 50:
                txtDenominations.setText(getActivity().getString(R.string.price50k));
                break;
        }

        // The type string is shown as stored on the card row.
        txtTypeCard.setText(typeC);

        // =============================== Copy ===============================
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies only the card code, not the serial, to the primary clip, labelled with
                // the code_card string.
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(getString(R.string.code_card), codeC);
                clipboardManager.setPrimaryClip(clipData);

                Toast.makeText(getActivity(), getActivity().getString(R.string.copied), Toast.LENGTH_SHORT).show();
            }
        });

        // =============================== Nạp tiền luôn ===============================
        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Wraps the code between "*100*" and "#". Uri.encode turns '#' into %23 so that it
                // is not read as the start of a URI fragment.
                String uri = "tel:" + Uri.encode("*100*" + codeC + "#");
                Uri intentUriRecharge = Uri.parse(uri);

                // ACTION_CALL places the call directly rather than opening the dialer, which
                // Android allows only when the app holds the CALL_PHONE permission.
                Intent intentRecharge = new Intent(Intent.ACTION_CALL, intentUriRecharge);
                startActivity(intentRecharge);
            }
        });

        dialog.show();
    }

    // =============================== Cập nhật tiền cho user ===============================
    private void updateMoney(final int priceC) {
        // Looks up the user again and adds the negative price to money on the server-side object.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_user");
        query.whereEqualTo("objectId", getSharedPreferences().get(0).getId());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 1) {
                        ParseObject tammoUser = objects.get(0);
                        // Uses the same price-in-thousands rule as the balance check. For example,
                        // 20 becomes an increment of -20000.
                        tammoUser.increment("money", -Integer.parseInt(priceC + "000"));
                        tammoUser.saveInBackground();
                    }
                }
            }
        });
    }

    // =============================== Add dữ liệu vào lịch sử giao dịch ===============================
    private void addCardHistory(String typeC, String seriC, String codeC, int priceC) {

        // Writes one history row per claimed card, keyed by user_id. getLastTime reads the newest
        // of these rows, so this save is what starts the next waiting period.
        ParseObject cardHistory = new ParseObject("tammo_card_history");
        cardHistory.put("user_id", getSharedPreferences().get(0).getId());
        cardHistory.put("typecard", typeC);
        cardHistory.put("seri", seriC);
        cardHistory.put("code", codeC);
        cardHistory.put("price", priceC);
        // The price is stored in thousands (10, 20 or 50), not as the charged amount.
        cardHistory.saveInBackground();
    }

    /**
     * Refreshes updateAt from the user's most recent history row, or from a time 12 hours in the
     * past when there is none. The reloadActivity loop calls this twice a second.
     */
    public void getLastTime() {
        // =============================== Lấy thời gian update của lần gần nhất ===============================
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tammo_card_history");
        // Sorting by updatedAt descending and keeping a single row returns only the latest claim.
        query.orderByDescending("updatedAt");
        query.whereEqualTo("user_id", getSharedPreferences().get(0).getId());
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // A failed query leaves updateAt unchanged, so the previous value is still used.
                if (e == null) {

                    if (objects.size() > 0) {
                        // The newest row's update time is turned into text by
                        // formatDateToStringWithTimeZone, and that text is what getCardFromSystem
                        // compares against.
                        updateAt = formatDateToStringWithTimeZone(objects.get(0).getUpdatedAt());
                    } else {
                        // No card yet: 12 hours back, so that the first card needs no wait
                        Calendar c = Calendar.getInstance();
                        // Going back exactly 12 hours, the threshold used in getCardFromSystem,
                        // lets the first claim pass the check right away.
                        c.add(Calendar.HOUR_OF_DAY, -12);
                        updateAt = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
                    }
                }
            }
        });
    }
}
