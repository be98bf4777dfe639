/*
 * Shows TammoHistory entries in the same list_event layout as the event list, with the entry's
 * date and time text in the description slot. The count comes from the list given to the
 * constructor, and each position reads one entry.
 */
package custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.garlanix.tammo.R;
import com.garlanix.tammo.TammoHistory;

import java.util.ArrayList;

public class CustomListViewHistory extends BaseAdapter {
    // declare ArrayList TammoHistory

    private Context context;
    /**
     * The empty list set here is always replaced by the constructor's argument.
     */
    private ArrayList<TammoHistory> arrTammoHistory = new ArrayList<>();
    private LayoutInflater inflater;

    public CustomListViewHistory(Context context, ArrayList<TammoHistory> arrTammoHistory) {
        this.context = context;
        this.arrTammoHistory = arrTammoHistory;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrTammoHistory.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId both return the position, not the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a fresh list_event row on each call, ignoring convertView.
        View v = inflater.inflate(R.layout.list_event,null);
        ImageView imageView = (ImageView) v.findViewById(R.id.imgView);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) v.findViewById(R.id.txtDescription);
        TextView txtPrice = (TextView) v.findViewById(R.id.txtPrice);
        // An empty image link shows the launcher icon; otherwise the trimmed link is loaded with
        // Picasso.
        if (!arrTammoHistory.get(position).getImgLink().equals("")) {
            Picasso.with(context).load(arrTammoHistory.get(position).getImgLink().trim()).into(imageView);
        }else {
            Picasso.with(context).load(R.drawable.ic_launcher).into(imageView);
        }

        txtTitle.setText(arrTammoHistory.get(position).getTitle());
        // The description view shows getDateTime(), since this shared layout has no separate date
        // view.
        txtDescription.setText(arrTammoHistory.get(position).getDateTime());
        // The amount is "+" then the price then the unit string, so 200 gives "+200" plus the
        // unit.
        txtPrice.setText("+" + arrTammoHistory.get(position).getPrice() + context.getString(R.string.unit));
        return v;
    }
}
