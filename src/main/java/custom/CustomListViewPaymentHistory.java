/*
 * Shows TammoPaymentHistory records as list_payment_history rows with a reformatted date and a
 * card label. Only the creation time, card type and price are displayed; the serial and code are
 * not read here.
 */
package custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlanix.tammo.R;
import com.garlanix.tammo.TammoPaymentHistory;

import java.util.ArrayList;

public class CustomListViewPaymentHistory extends BaseAdapter {
    // TammoPaymentHistory arrayList declare
    private Context context;
    private ArrayList<TammoPaymentHistory> arrPaymentHistory;
    private LayoutInflater inflater;

    public CustomListViewPaymentHistory(Context context, ArrayList<TammoPaymentHistory> arrPaymentHistory) {
        this.context = context;
        this.arrPaymentHistory = arrPaymentHistory;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrPaymentHistory.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_payment_history, null);
        TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
        TextView txtTypeCard = (TextView) v.findViewById(R.id.txtTypeCard);


        // Expects createdAt as a date and a time separated by a space, with the date as
        // year-month-day joined by dashes. A date part with fewer than three dash-separated pieces
        // throws ArrayIndexOutOfBoundsException.
        String[] dateTime = arrPaymentHistory.get(position).getCreatedAt().split(" ");
        String[] ngay = dateTime[0].split("-");
        // Reverses the date parts, so "yyyy-mm-dd" becomes "dd/mm/yyyy".
        txtDate.setText(ngay[2] + "/" + ngay[1] + "/" + ngay[0]);

        // A switch on a String throws NullPointerException if the type is null. Each of the three
        // known keys maps to its own resource label.
        switch (arrPaymentHistory.get(position).getTypeCard()) {
            case "viettel":
                // The price is read as thousands: 100 becomes the label followed by " 100k".
                txtTypeCard.setText(context.getString(R.string.viettel) + " " + arrPaymentHistory.get(position).getPriceCard() + "k");
                break;
            case "mobi":
                txtTypeCard.setText(context.getString(R.string.mobiphone) + " " + arrPaymentHistory.get(position).getPriceCard() + "k");
                break;
            case "vina":
                txtTypeCard.setText(context.getString(R.string.vinaphone) + " " + arrPaymentHistory.get(position).getPriceCard() + "k");
                break;
        }
        // A type outside the three keys leaves txtTypeCard with whatever text the layout defines.
        return v;
    }
}
