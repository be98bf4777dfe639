/*
 * Turns a list of TammoEvent items into rows of the list_event layout, each with an image, title,
 * description and a price prefixed by "+". Rows and positions map one to one onto the list passed
 * in.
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
import com.garlanix.tammo.TammoEvent;

import java.util.ArrayList;

public class CustomListViewEvent extends BaseAdapter{
    private Context context;
    private ArrayList<TammoEvent> arrTammoEvent;
    private LayoutInflater inflater;

    public CustomListViewEvent(Context context, ArrayList<TammoEvent> arrTammoEvent) {
        this.context = context;
        this.arrTammoEvent = arrTammoEvent;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrTammoEvent.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index rather than the TammoEvent, so callers must look the item up
        // in their own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View v = inflater.inflate(R.layout.list_event,null);
        ImageView imageView = (ImageView) v.findViewById(R.id.imgView);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        TextView txtDescription = (TextView) v.findViewById(R.id.txtDescription);
        TextView txtPrice = (TextView) v.findViewById(R.id.txtPrice);
        // An empty link falls back to the launcher icon. Otherwise the link is trimmed before
        // Picasso loads it, so stray spaces around the stored link are dropped.
        if (!arrTammoEvent.get(position).getImgLink().equals("")) {
            Picasso.with(context).load(arrTammoEvent.get(position).getImgLink().trim()).into(imageView);
        }else {
            Picasso.with(context).load(R.drawable.ic_launcher).into(imageView);
        }

        txtTitle.setText(arrTammoEvent.get(position).getTitle());
        txtDescription.setText(arrTammoEvent.get(position).getDescription());
        // For price 500 the text is "+500" followed by the unit string.
        txtPrice.setText("+" + arrTammoEvent.get(position).getPrice() + context.getString(R.string.unit));
        return v;
    }
}
