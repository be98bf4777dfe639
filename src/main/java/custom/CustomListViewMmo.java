/*
 * Renders TammoApp items as list_mmo rows with an image, title, publisher and price. For each
 * position it reads one app from the list passed in. It fills in defaults for an empty image link
 * or an empty publisher.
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
import com.garlanix.tammo.TammoApp;

import java.util.ArrayList;

public class CustomListViewMmo extends BaseAdapter {
    // declare ArrayList TammoApp
    private ArrayList<TammoApp> arrTammoApp;
    private LayoutInflater inflater;
    private Context context;

    public CustomListViewMmo(Context context, ArrayList<TammoApp> arrTammoApp) {
        this.context = context;
        this.arrTammoApp = arrTammoApp;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arrTammoApp.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the TammoApp object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call; convertView is not reused.
        View v = inflater.inflate(R.layout.list_mmo, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.imgView);
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        TextView txtPublisher = (TextView) v.findViewById(R.id.txtPublisher);
        TextView txtPrice = (TextView) v.findViewById(R.id.txtPrice);

        // An empty link falls back to the launcher icon. Unlike the event and history adapters,
        // the link is passed to Picasso untrimmed.
        if (!arrTammoApp.get(position).getImgLink().equals("")) {
            Picasso.with(context).load(arrTammoApp.get(position).getImgLink()).into(imageView);
        }else {
            Picasso.with(context).load(R.drawable.ic_launcher).into(imageView);
        }
        txtTitle.setText(arrTammoApp.get(position).getTitle());
        // An empty publisher is replaced with the default publisher string from resources.
        if (arrTammoApp.get(position).getPublisher().equals("")) {
            txtPublisher.setText(context.getString(R.string.publisher));
        }else {
            txtPublisher.setText(arrTammoApp.get(position).getPublisher());
        }

        // Price 300 is shown as "+300" followed by the unit string.
        txtPrice.setText("+" + arrTammoApp.get(position).getPrice() + context.getString(R.string.unit));
        return v;
    }
}
