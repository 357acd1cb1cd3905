package cst.mps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds each menu entry of the array to a more_item_row: its "title" and its "icon" drawable. The
 * spacer entry has an empty title and no icon, so its row shows nothing.
 */
public class MoreItemAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;

    public MoreItemAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        // A null array reads as an empty menu instead of throwing.
        return jsonArray == null ? 0 : jsonArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return jsonArray == null ? null : jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so click listeners get the same number twice, e.g. 10 for the
        // eleventh entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the last entry's title and icon, so both are set again below for
        // every row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.more_item_row, parent, false);
        }
        // Every entry must be a JSON object; optJSONObject gives null for anything else.
        JSONObject json_data = getItem(position);
        ((TextView) convertView.findViewById(R.id.lbl_more_title)).setText(json_data.optString("title"));
        // optInt gives 0 for the spacer, which clears the image.
        ((ImageView) convertView.findViewById(R.id.img_more_icon)).setImageResource(json_data.optInt("icon"));
        return convertView;
    }
}
