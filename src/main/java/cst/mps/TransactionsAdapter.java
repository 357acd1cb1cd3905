package cst.mps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds each transaction of the array to a transaction_row: its date, description and amount.
 * The array is read on every call, so pages appended to it show after notifyDataSetChanged.
 */
public class TransactionsAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;

    public TransactionsAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        // A null array reads as an empty list.
        return jsonArray == null ? 0 : jsonArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return jsonArray == null ? null : jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the transaction's "id" field, not its position. optLong gives 0 for a row
        // without one.
        return getItem(position).optLong("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.transaction_row, parent, false);
        }
        // A "reload" with amount "50.00" shows "+RM 50.00". Any other type, or none, shows "-RM
        // 50.00". Every field is set on each call because rows are recycled.
        JSONObject json_data = getItem(position);
        ((TextView) convertView.findViewById(R.id.lbl_transaction_date)).setText(json_data.optString("date"));
        ((TextView) convertView.findViewById(R.id.lbl_transaction_description)).setText(json_data.optString("description"));
        // Reloads add to the credit and payments take from it.
        String sign = "reload".equals(json_data.optString("type")) ? "+" : "-";
        ((TextView) convertView.findViewById(R.id.lbl_transaction_amount)).setText(sign + "RM " + json_data.optString("amount"));
        return convertView;
    }
}
