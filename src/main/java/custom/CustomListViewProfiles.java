/*
 * Pairs an array of image resource ids with an array of texts and shows each pair as a
 * list_profiles row. The row count follows the text array, so the image array must be at least as
 * long.
 */
package custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlanix.tammo.R;

public class CustomListViewProfiles extends BaseAdapter {
    private String[] profilesText;
    private LayoutInflater inflater;
    private int[] profilesImg;
    private Context context;

    public CustomListViewProfiles(Context context, int[] profilesImg, String[] profilesText) {
        this.context = context;
        this.profilesText = profilesText;
        this.profilesImg = profilesImg;
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return profilesText.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not an element of either array.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for every call; convertView is not reused.
        View v = inflater.inflate(R.layout.list_profiles,null);
        ImageView imgView = (ImageView) v.findViewById(R.id.imgView);
        TextView txtText = (TextView) v.findViewById(R.id.txtText);

        // profilesImg holds drawable resource ids, which are set directly on the ImageView.
        imgView.setImageResource(profilesImg[position]);
        txtText.setText(profilesText[position]);
        return v;
    }
}
