/*
 * Feeds a list whose rows are HashMaps keyed "bbt", "utctime", "status" and "checked". Position 0
 * is a header row inflated from its own layout and never bound, so its map is not read. Every
 * other row shows the value with a unit chosen from AppPrefs, a date label, and a check icon only
 * when status is true. toggleChecked flips one row's checked flag and redraws.
 */
package com.dortalor.lh.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortalor.util.AppHelper;
import com.dortalor.util.AppPrefs;
import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BbtRecordAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<HashMap<String, Object>> data = null;
    /**
     * dateFormat gives the shown label; dayFormat only compares calendar days. Both use the
     * device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.CHINA);
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    private Context context;

    /**
     * Caches the four child views of a data row; the header row gets none.
     */
    private class ViewHolder {
        IconFontTextView checkIcon;
        LinearLayout background;
        TextView bbtText;
        TextView dateText;

        ViewHolder(IconFontTextView checkIcon, LinearLayout background,
                   TextView bbtText, TextView dateText) {
            this.checkIcon = checkIcon;
            this.background = background;
            this.bbtText = bbtText;
            this.dateText = dateText;
        }
    }

    BbtRecordAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public ArrayList<HashMap<String, Object>> getData() {
        return data;
    }

    /**
     * Replaces the row with a new map that copies "bbt", "utctime" and "status" and inverts
     * "checked", which must hold a Boolean; any other key in the old map is dropped.
     * notifyDataSetChanged then redraws the icon and background.
     */
    void toggleChecked(int position) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("bbt", data.get(position).get("bbt"));
        item.put("utctime", data.get(position).get("utctime"));
        item.put("status", data.get(position).get("status"));
        item.put("checked", !((boolean)data.get(position).get("checked")));
        data.set(position, item);
        notifyDataSetChanged();
    }

    /**
     * The list is kept by reference, and element 0 stands for the header row; getCount, getItem
     * and getItemViewType all read it.
     */
    public void setData(ArrayList<HashMap<String, Object>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The view type depends on the row kind (header or data) and on the status, so a recycled view
     * only returns to a row of the same kind and status. This keeps the header view, which has no
     * holder, from being reused as a data row, and the checked styling off status-false rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return (boolean) data.get(position).get("status") ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // holder stays null for the header; the binding below skips position 0, so it is never
        // read there.
        ViewHolder holder = null;
        if (convertView == null) {
            if (position == 0) {
                convertView = inflater.inflate(R.layout.custom_report_list_item_bbt_upper, null);
            } else {
                convertView = inflater.inflate(R.layout.custom_report_list_item_bbt_select, null);
                holder = new ViewHolder(convertView.findViewById(R.id.report_list_item_bbt_check_icon),
                        convertView.findViewById(R.id.report_list_item_bbt_background),
                        convertView.findViewById(R.id.report_list_item_bbt_text),
                        convertView.findViewById(R.id.report_list_item_bbt_date));

                convertView.setTag(holder);
            }
        } else {
            // A recycled view comes from a row of the same view type, so a data row receives one
            // carrying a ViewHolder tag.
            holder = (ViewHolder) convertView.getTag();
        }

        if (position != 0) {
            boolean status = (boolean) data.get(position).get("status");
            if (status) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                if ((boolean) data.get(position).get("checked")) {
                    holder.checkIcon.setText(context.getResources().getString(R.string.ic_report_checkBox_checked2));
                    holder.checkIcon.setTextColor(context.getResources().getColor(R.color.lh_report_main_list_item_icon_pink));
                    holder.background.setBackground(context.getDrawable(R.drawable.report_list_view_item_bk_checked));
                } else {
                    holder.checkIcon.setText(context.getResources().getString(R.string.ic_report_checkBox_checked));
                    holder.checkIcon.setTextColor(context.getResources().getColor(R.color.lh_report_main_list_item_gary));
                    holder.background.setBackground(context.getDrawable(R.drawable.report_list_view_item_bk));
                }
            } else {
                // Rows with status false get no check styling or background here, only a hidden
                // icon.
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }

            Long time = (Long) data.get(position).get("utctime");
            Date date = new Date(time);
            String d = dateFormat.format(date);
            Date c = new Date(System.currentTimeMillis());
            String currentDate = dayFormat.format(c);
            // A record from the current day shows the "today" string; any other day keeps the text
            // before the first comma, which is the whole label when it has no comma.
            if (dayFormat.format(date).equals(currentDate)) {
                d = context.getResources().getString(R.string.main_today);
            } else {
                d = d.split(",")[0];
            }

            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(d);

            String ts;
            boolean canExport = AppHelper.canExport();
            // The stored value is shown as is, and only the unit label comes from the preference:
            // a "bbt" of 36.5 with Celsius set shows 36.5 followed by the Celsius label.
            if (AppPrefs.getTempUnitC(this.context, canExport)) {
                ts = context.getString(R.string.common_temp_c);
            } else {
                ts = context.getString(R.string.common_temp_f);
            }
            String st = data.get(position).get("bbt").toString() + ts;
            holder.bbtText.setText(st);
        }

        return convertView;
    }

    /**
     * Type numbers run from 0 to 2, matching getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }
}
