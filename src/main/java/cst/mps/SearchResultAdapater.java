/*
 * Binds a JSON array of search results to list rows, each showing a number, type, date, city and
 * amount, with a checkbox to select the row. Selection is kept in a boolean array indexed by row
 * position, so it survives view recycling. getView restores the checkbox and background from that
 * array before it attaches a new listener. Each toggle then updates the array, recolours the row
 * and reports the row's payable amount to SearchResultActivity.
 */
package cst.mps;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultAdapater extends BaseAdapter  implements ListAdapter {
    private JSONArray jsonArray;
    private Context context;
    /**
     * One flag per row position, sized from total_items rather than from the array length, so
     * every position passed to getView must be below total_items.
     */
    private boolean[]    checkBoxState;
    public SearchResultAdapater(Context context, JSONArray jsonArray, int total_items) {
        this.context = context;
        this.jsonArray = jsonArray;
        checkBoxState = new boolean[total_items];
    }
    @Override
    public int getCount() {
        // A null array counts as empty, which gives a list with no rows.
        return jsonArray==null ? 0 : jsonArray.length();
    }
    @Override
    public JSONObject getItem(int position) {
        return jsonArray==null ? null : jsonArray.optJSONObject(position);
    }
    @Override
    public long getItemId(int position) {
        // Uses the row's numeric "id" field; optLong yields 0 when the field is absent or not a
        // number.
        return getItem(position).optLong("id");
    }
/**
 * Holds the row's child views and is stored as the row's tag, so a recycled row can get it back
 * through getTag.
 */
static class ViewHolder {
        protected TextView lbl_detail;
        protected TextView lbl_date;
        protected TextView lbl_amount;
        protected TextView lbl_type;
        protected TextView lbl_info;
        protected TextView lbl_city;
        protected CheckBox ckbox;

    }
    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        View convertView = view;
        ViewHolder viewHolder;
        // A row is inflated only when the list has no view to recycle; the holder is attached with
        // setTag so later calls can reuse it.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.search_result_itemview,
                    null);
            viewHolder = new ViewHolder();

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
            // The recycled checkbox still has the listener of the row it last showed. Removing it
            // first stops setChecked below from writing that old position's state and reporting
            // its amount.
            viewHolder.ckbox.setOnCheckedChangeListener(null);
        }
            // The child views are looked up on every call, for new and recycled rows alike.
            viewHolder.lbl_detail = (TextView) convertView.findViewById(R.id.lbl_notice_no);
            viewHolder.lbl_date = (TextView) convertView.findViewById(R.id.lbl_notice_date);
            viewHolder.lbl_amount = (TextView) convertView.findViewById(R.id.lbl_amount);
            viewHolder.lbl_type = (TextView) convertView.findViewById(R.id.lbl_notice_type);
            viewHolder.lbl_info = (TextView) convertView.findViewById(R.id.lbl_notice_info);
            viewHolder.lbl_city = (TextView) convertView.findViewById(R.id.lbl_notice_city);
        viewHolder.ckbox = (CheckBox)  convertView.findViewById(R.id.cbx_select);

        try  {
            final JSONObject json_data = jsonArray.getJSONObject(position);

            if (json_data != null) {
                try  {
                    // getString throws JSONException for a missing key, which jumps to the inner
                    // catch and leaves the rest of the row showing whatever it held before.
                    final String notice_no = json_data.getString("notice_no");
                    final String coupon_no = json_data.getString("coupon_no");
                    final String type = json_data.getString("notice_type");

                    viewHolder.lbl_city.setText(json_data.getString("city"));
                    // Only offense rows show info; a reused view must not keep another row's.
                    viewHolder.lbl_info.setText("");


                    // Each known type picks its own label, colour and number field: notice uses
                    // notice_no, compound shows coupon_no after a "#", and offense uses
                    // compound_no and also fills the info line. An unknown type leaves the label
                    // and number untouched.
                    if (type.equals("notice")) {
                        viewHolder.lbl_type.setText("Over Parking");
                        viewHolder.lbl_detail.setText(json_data.getString("notice_no"));
                        viewHolder.lbl_type.setTextColor(Color.parseColor("#5cb85c"));
                    }
                    else if (type.equals("compound")) {
                        viewHolder.lbl_type.setText("Over Parking Compound");
                        viewHolder.lbl_detail.setText("#" +  json_data.getString("coupon_no"));
                        viewHolder.lbl_type.setTextColor(Color.parseColor("#FFA500"));
                    }
                    else if (type.equals("offense")) {
                        viewHolder.lbl_type.setText("Compound");
                        viewHolder.lbl_detail.setText(json_data.getString("compound_no"));
                        viewHolder.lbl_info.setText(json_data.getString("offernse"));

                        viewHolder.lbl_type.setTextColor(Color.parseColor("#FF0000"));
                    }

                    // Amounts arrive as strings and are parsed to doubles before any arithmetic.
                    Double amount = Double.parseDouble(json_data.getString("notice_amount"));
                    Double gst = Double.parseDouble(json_data.getString("gst"));

                    viewHolder.lbl_date.setText(json_data.getString("notice_date"));


                    Double discount_amount = Double.parseDouble(json_data.getString("discount_amount"));

                    // total adds the discount on top of amount and gst, so payable works out to
                    // amount plus gst. For example, amount 10, gst 0.60 and discount 2 give total
                    // 12.60 and payable 10.60.
                    final Double total = amount + gst + discount_amount;
                    final Double payable_amount = total - discount_amount ;
                    // With a discount, the total is shown struck through in red above the payable
                    // amount, e.g. "(12.60)" over "10.60". Without one, total equals payable and
                    // is shown alone with two decimals.
                    if (discount_amount > 0) {
                        String newText = "<strike><small><font color=\"red\">(" +  String.format("%.2f", total) + ")</font></small></strike><BR>" + String.format("%.2f", payable_amount);
                        viewHolder.lbl_amount.setText(convertToHtml(newText, null, new MyTagHandler()));

                    }
                    else {
                        viewHolder.lbl_amount.setText(String.format("%.2f", total));
                    }



                    // Checkbox and background come from checkBoxState, not from the recycled view,
                    // so each row shows its own selection.
                    viewHolder.ckbox.setChecked(checkBoxState[position]);

                    if(checkBoxState[position])
                    {
                        convertView.setBackgroundColor(Color.parseColor("#D9EDF7"));
                    }
                    else
                    {
                        convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    // Checkbox event selected then recalculate sum of saved
                    final View finalConvertView = convertView;
                    viewHolder.ckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                             // Recording the state here lets later getView calls for this position
                             // restore it after scrolling.
                             checkBoxState[position] = isChecked ;

                            if(isChecked)
                            {
                                finalConvertView.setBackgroundColor(Color.parseColor("#D9EDF7"));
                            }
                            else
                            {
                                finalConvertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }


                            // Every row reports its payable amount, the total less the discount;
                            // offense rows add their compound number, other types an empty one.
                            if (type.equals("offense")) {
                                try {
                                System.out.println(json_data);
                                SearchResultActivity.getInstance().CalculateTotalSelected(isChecked, payable_amount, type, notice_no, coupon_no, json_data.getString("compound_no") );
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            else {
                                SearchResultActivity.getInstance().CalculateTotalSelected(isChecked, payable_amount, type, notice_no, coupon_no , "");
                            }

                        }
                    });
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Parses the markup with Html.fromHtml, passing the given image getter and tag handler. Markup
     * that makes the parser throw a RuntimeException comes back unparsed as plain spannable text.
     */
    private Spanned convertToHtml(final String string, final Html.ImageGetter imageGetter, final Html.TagHandler tagHandler) {
                final HashMap<String, Spanned> htmlCache = new HashMap<String, Spanned>(8);

        final Spanned spanned;

        if (!htmlCache.containsKey(string)) {
            try {
                spanned = Html.fromHtml(string, imageGetter, tagHandler);
            } catch (RuntimeException e) {
                // not parseable as HTML - just use the given string instead
                return (Spannable.Factory.getInstance().newSpannable(string));
            }
            htmlCache.put(string, spanned);
        } else {
            spanned = htmlCache.get(string);
        }
        return spanned;
    }
}
