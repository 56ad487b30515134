/*
 * Fills list rows from maps, each holding an Integer under "result" and a Long under "utctime".
 * Each row shows the formatted time, a text label and an icon glyph chosen by the result code.
 * Rows are recycled through a ViewHolder kept as the view's tag, so the inner views are looked up
 * only once per inflated row. setItems swaps the backing list and triggers a redraw.
 */
package com.dortalor.lh.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CalendarListAdapter extends BaseAdapter {
    /**
     * Stays null until setItems runs, and getCount reads it directly, so setItems must be called
     * before a list view queries this adapter.
     */
    private ArrayList<HashMap<String, Object>> items = null;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Keeps the caller's list reference rather than a copy; the notify makes the attached list
     * re-query count and rows.
     */
    public void setItems(ArrayList<HashMap<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids follow the order of the current list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return  position;
    }

    /**
     * The inflater is made once here and reused for every new row.
     */
    CalendarListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A fresh row is inflated only when no recycled view is passed in; otherwise the holder
        // cached in the tag is reused.
        if (vi == null) {
            vi = inflater.inflate(R.layout.custom_calendar_setting_list_item, null);
            viewHolder = new ViewHolder(
                    (TextView) vi.findViewById(R.id.custom_calendar_setting_list_item_time),
                    (TextView) vi.findViewById(R.id.custom_calendar_setting_list_item_value),
                    (IconFontTextView)vi.findViewById(R.id.custom_calendar_setting_list_item_value_icon));
            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        String text;
        String icon;
        // Codes 1, 2 and 3 map to low, high and peak; any other code gets the error icon and the
        // literal text "ERROR". The value is unboxed, so each map must hold an Integer under
        // "result".
        switch ((Integer) items.get(position).get("result")) {
            case 1:
                icon = context.getResources().getString(R.string.ic_result_low);
                text = context.getResources().getString(R.string.common_low);
                break;
            case 2:
                icon = context.getResources().getString(R.string.ic_result_high);
                text = context.getResources().getString(R.string.common_high);
                break;
            case 3:
                icon = context.getResources().getString(R.string.ic_result_peak);
                text = context.getResources().getString(R.string.common_peak);
                break;
            default:
                icon = context.getResources().getString(R.string.ic_result_error);
                text = "ERROR";
                break;
        }

        // "utctime" must hold a Long in epoch milliseconds, which is wrapped in a Date for
        // AppHelper.formatTime.
        viewHolder.timeView.setText(AppHelper.formatTime(
                context, new Date(((Long) items.get(position).get("utctime")).longValue())));
        viewHolder.valueView.setText(text);
        viewHolder.iconView.setText(icon);

        return vi;
    }

    /**
     * Caches the three child views of one row so getView avoids repeated findViewById calls.
     */
    private class ViewHolder {
        TextView timeView;
        TextView valueView;
        IconFontTextView iconView;

        ViewHolder(TextView timeView, TextView valueView, IconFontTextView iconView) {
            this.timeView = timeView;
            this.valueView = valueView;
            this.iconView = iconView;
        }
    }
}
