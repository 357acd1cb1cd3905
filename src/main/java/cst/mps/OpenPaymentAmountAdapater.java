package cst.mps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over a fixed array of labels. getItem hands back the array's own String, so
 * callers may compare the selected item with the literals the array was built from.
 */
public class OpenPaymentAmountAdapater extends BaseAdapter implements SpinnerAdapter {
    /**
     * The caller's array is held as given, not copied.
     */
    private String[] items;

    public OpenPaymentAmountAdapater(String[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        // This is the same String instance held in the array, so comparing by reference against
        // the literals still matches.
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner and its drop-down list use different platform layouts, but both get
        // the same text.
        return bind(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    // No Context is given to this adapter, so rows are inflated from the parent's.
    private View bind(int layout, int position, View convertView, ViewGroup parent) {
        // Both platform layouts have a TextView as their root, which the cast below relies on.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        ((TextView) convertView).setText(items[position]);
        return convertView;
    }
}
