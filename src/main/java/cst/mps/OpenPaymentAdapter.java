/*
 * Turns a JSONArray of notices into list rows showing the notice number, type, city, a formatted
 * date and an HTML-styled RM amount. getView reuses the recycled row or inflates a new one, reads
 * the object at that position, and builds the amount markup, which convertToHtml renders through
 * Html.fromHtml using MyTagHandler. A null array gives an empty list. A missing key or non-numeric
 * amount in a row is logged and stops binding at that point, so labels not yet set keep whatever
 * text the recycled view already had.
 */
package cst.mps;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPaymentAdapter extends BaseAdapter implements ListAdapter {

    CheckBox cbx;
    private Context context;
    private JSONArray jsonArray;

    public OpenPaymentAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        // A null array reports zero rows, so the list shows nothing rather than failing.
        return jsonArray == null ? 0 : jsonArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return jsonArray == null ? null : jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // optLong gives 0 when an object has no "id" key.
        return getItem(position).optLong("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled views keep their old text, so each label must be set on every call or it
            // shows an earlier row's values.
            convertView = LayoutInflater.from(context).inflate(R.layout.open_payment_itemview, null);
        }

        TextView lbl_notice_no = (TextView) convertView.findViewById(R.id.lbl_notice_no);
        TextView lbl_notice_date = (TextView) convertView.findViewById(R.id.lbl_notice_date);
        TextView lbl_amount = (TextView) convertView.findViewById(R.id.lbl_amount);
        TextView lbl_notice_type = (TextView) convertView.findViewById(R.id.lbl_notice_type);
        TextView lbl_notice_city = (TextView) convertView.findViewById(R.id.lbl_notice_city);

        try {

            JSONObject json_data = jsonArray.getJSONObject(position);
            try {
                if (json_data != null) {
                    String notice_no = json_data.getString("notice_no");
                    String notice_type = json_data.getString("notice_type");

                    lbl_notice_type.setText(notice_type);
                    lbl_notice_city.setText(json_data.getString("city"));

                    // Only Parking Offence Compound notices append the offense after the notice
                    // number.
                    if ("Parking Offence Compound".equals(notice_type)){
                        // For example, notice_no "A123" with offense "Speeding" shows "A123 -
                        // Speeding"; every other type shows the number alone.
                        lbl_notice_no.setText((notice_no)+" - "+json_data.getString("offense"));
                    }else{
                        lbl_notice_no.setText(notice_no);
                    }

                    // Amounts arrive as strings. Non-numeric text leaves the rest of the row unbound.
                    Double amount = Double.parseDouble(json_data.getString("notice_amount"));
                    Double gst = Double.parseDouble(json_data.getString("gst"));
                    // For example, notice_amount "10.00" and gst "0.60" give a total of 10.6.
                    Double total = amount + gst;

                    System.out.println(json_data);

                    // Only the "yyyy-MM-dd" prefix matters, since SimpleDateFormat.parse(String)
                    // stops after the pattern and ignores any time text that follows.
                    String mytime=json_data.getString("notice_date").replace(".000000","");

                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date myDate = null;
                    try {
                        myDate = myFormat.parse(mytime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Output is a short weekday, a two-digit day, the full month name and the
                    // year, in the device's default locale.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, dd MMMM yyyy");
                    String finalDate = timeFormat.format(myDate);
                    lbl_notice_date.setText(finalDate);

                    Double discount_amount = Double.parseDouble(json_data.getString("discount_amount"));

                    // With a discount of 2.00 on a total of 10.60, the struck-out red figure reads
                    // "(12.60)" (total plus discount) and the figure below it reads "10.60".
                    if (discount_amount > 0) {
                        Double new_total = total - discount_amount;
                        String s = "<small><font color=\"#006400\">RM</font></small><BR/><strike><small><font color=\"red\">("
                                + String.format("%.2f", total+discount_amount) + ")</font></small></strike><BR/>"
                                + String.format("%.2f", total);

                        lbl_amount.setText(convertToHtml(s, null, new MyTagHandler()));
                    } else {
                        // Without a discount the row shows only the green "RM" label above the
                        // total, for example "10.60"; String.format uses the default locale, so
                        // the decimal separator can vary.
                        String s = "<small><font color=\"#006400\">RM</font></small><BR/>" + String.format("%.2f", total);
                        lbl_amount.setText(convertToHtml(s, null, new MyTagHandler()));
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Html.fromHtml passes tags it does not handle itself to the given tag handler, which is how
     * markup beyond its built-in set reaches MyTagHandler.
     */
    private Spanned convertToHtml(String string, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        Spanned spanned;
        HashMap<String, Spanned> htmlCache = new HashMap<String, Spanned>(8);
        if (!htmlCache.containsKey(string)) {
            try {
                spanned = Html.fromHtml(string, imageGetter, tagHandler);
            } catch (RuntimeException e) {
                // fall back to the raw text if the markup cannot be parsed
                spanned = Spannable.Factory.getInstance().newSpannable(string);
            }
            htmlCache.put(string, spanned);
        } else {
            spanned = htmlCache.get(string);
        }

        return spanned;
    }
}
