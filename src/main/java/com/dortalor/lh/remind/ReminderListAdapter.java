/*
 * Feeds a list view of stored reminders, each row a map with the keys title, contain, date, type,
 * hint, checked and status. setItems hands in the list and getItems returns that same list.
 * clearHint and toggleChecked change that list in place by swapping in a rebuilt map. clearHint
 * also writes the cleared hint through JsonStorage, while toggleChecked changes memory only.
 * getView reuses row views through a ViewHolder kept as the view's tag and picks the date label,
 * icon, check mark and typeface from the row's values.
 */
package com.dortalor.lh.remind;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalor.util.AppHelper;
import com.dortalor.util.JsonStorage;
import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ReminderListAdapter extends BaseAdapter{
    private ArrayList<HashMap<String,Object>> items = null;
    private LayoutInflater inflater = null;
    private Context context = null;

    /**
     * Caches the seven child views found once per inflated row, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        ImageView iconView;
        ImageView hintView;
        TextView titleView;
        TextView containView;
        TextView dateView;
        IconFontTextView checkBackground;
        IconFontTextView checkIcon;

        ViewHolder(ImageView iconView, ImageView hintView, TextView titleView, TextView containView,
                   TextView dateView, IconFontTextView checkBackground, IconFontTextView checkIcon) {
            this.iconView = iconView;
            this.hintView = hintView;
            this.titleView = titleView;
            this.containView = containView;
            this.dateView = dateView;
            this.checkBackground = checkBackground;
            this.checkIcon = checkIcon;
        }
    }

    ReminderListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context  = context;
    }

    public ArrayList<HashMap<String,Object>> getItems() {
        return this.items;
    }

    // Reset the hint flag of one items
    void clearHint(int index) {
        // reconstruct data item
        HashMap<String,Object> data = new HashMap<String, Object>();
        // Every key is copied into a new map instead of editing the old one, so only the list slot
        // changes. index must lie within items, and "hint" must hold a Boolean or its cast throws.
        data.put("title",items.get(index).get("title"));
        data.put("contain",items.get(index).get("contain"));
        data.put("date",items.get(index).get("date"));
        data.put("type", items.get(index).get("type"));
        boolean oldHint = (boolean)items.get(index).get("hint");
        data.put("hint", false);
        data.put("checked", items.get(index).get("checked"));
        data.put("status", items.get(index).get("status"));
        items.set(index, data);
        //Update the data base
        JsonStorage.updateReminderShow( (long)items.get(index).get("date"), (boolean)items.get(index).get("hint"));
        notifyDataSetChanged();
    }

    // Set the data to listview
    public void setItems(ArrayList<HashMap<String,Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // Toggle the checked flag of one items
    void toggleChecked(int index) {
        //reconstruct data item
        HashMap<String,Object> data = new HashMap<String,Object>();
        // This is the same rebuild as clearHint, except that checked is negated and nothing is
        // written to JsonStorage, so the checked state lives only in this list.
        data.put("title",items.get(index).get("title"));
        data.put("contain",items.get(index).get("contain"));
        data.put("date",items.get(index).get("date"));
        data.put("type", items.get(index).get("type"));
        data.put("hint", items.get(index).get("hint"));
        data.put("checked", !((boolean)items.get(index).get("checked")));
        data.put("status", items.get(index).get("status"));
        items.set(index,data);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // items is read directly, so setItems must supply a list before the list view asks for the
        // count.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names the same reminder only while the list
        // order stays unchanged.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row inflates the one layout, so a single view type is reported below.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null) {
            // The row is inflated without a parent. The holder goes into the tag so that a
            // recycled convertView finds its children again in the else branch.
            convertView = inflater.inflate(R.layout.custom_reminder_list_item,null);
            viewHolder = new ViewHolder((ImageView)convertView.findViewById(R.id.custom_reminder_list_item_img_view),
                    (ImageView)convertView.findViewById(R.id.custom_reminder_list_item_img_view_red_hint),
                    (TextView)convertView.findViewById(R.id.custom_reminder_list_item_text_title),
                    (TextView)convertView.findViewById(R.id.custom_reminder_list_item_text_contain_center),
                    (TextView)convertView.findViewById(R.id.custom_reminder_list_item_text_date),
                    (IconFontTextView)convertView.findViewById(R.id.custom_reminder_list_item_font_icon_view_bk),
                    (IconFontTextView)convertView.findViewById(R.id.custom_reminder_list_item_font_icon_view_check));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Set the basic information to item
        viewHolder.titleView.setText(items.get(position).get("title").toString());
        viewHolder.containView.setText(items.get(position).get("contain").toString());
        // "Today" means the same start of day as now. "Yesterday" means the start of the day
        // just before today's.
        if(AppHelper.startOfDay((long)items.get(position).get("date")) == AppHelper.startOfDay(System.currentTimeMillis())) {
            viewHolder.dateView.setText(this.context.getString(R.string.common_today));
        } else if(AppHelper.startOfDay((long)items.get(position).get("date")) == AppHelper.startOfDay(AppHelper.startOfDay(System.currentTimeMillis()) - 1L)) {
            viewHolder.dateView.setText(this.context.getString(R.string.common_yesterday));
        } else {
            // Older dates show formatDate's text up to the first comma, or the whole string when
            // it has no comma.
            viewHolder.dateView.setText(AppHelper.formatDate(this.context,
                    new Date((long)items.get(position).get("date"))).split(",")[0]);
        }

        // set icon and color of items
        if((boolean)items.get(position).get("status")) {
            // Set the check background and icon
            if((boolean)items.get(position).get("checked")) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                viewHolder.checkBackground.setTextColor(this.context.getResources()
                        .getColor(R.color.lh_report_main_list_item_icon_pink));
            }
            else {
                viewHolder.checkIcon.setVisibility(View.INVISIBLE);
                viewHolder.checkBackground.setTextColor(this.context.getResources()
                        .getColor(R.color.lh_reminder_list_no_check));
            }
            // Both status branches set every visibility they touch and the title typeface, because
            // a recycled row may still carry the other mode's settings. In check mode the type
            // icon and the red dot are hidden whatever hint holds.
            viewHolder.checkBackground.setVisibility(View.VISIBLE);
            viewHolder.iconView.setVisibility(View.INVISIBLE);
            viewHolder.hintView.setVisibility(View.INVISIBLE);
            viewHolder.titleView.setTypeface(Typeface.create(
                    this.context.getResources().getString(R.string.roboto_regular), Typeface.NORMAL));
        } else {
            // Set icon background
            viewHolder.checkIcon.setVisibility(View.INVISIBLE);
            viewHolder.checkBackground.setVisibility(View.INVISIBLE);
            viewHolder.iconView.setVisibility(View.VISIBLE);

            // type must be stored as an Integer, because the (int) cast unboxes it and throws
            // ClassCastException for any other boxed type.
            if((int)items.get(position).get("type") == 2 ||
                    (int)items.get(position).get("type") == 50) {
                viewHolder.iconView.setBackground(
                        this.context.getDrawable(R.drawable.reminder_main_listview_test_icon));
            } else if((int)items.get(position).get("type") == 1 ||
                    (int)items.get(position).get("type") != -1) {
                // This is reached for every type other than 2, 50 and -1, type 1 included, so only
                // -1 goes on to the export icon below.
                viewHolder.iconView.setBackground(
                        this.context.getDrawable(R.drawable.reminder_main_listview_period_icon));
            } else {
                viewHolder.iconView.setBackground(
                        this.context.getDrawable(R.drawable.reminder_main_listview_export_data_icon));
            }
            // While hint is true the row shows the red dot and the black typeface. clearHint turns
            // both off on the next redraw.
            if((boolean)items.get(position).get("hint")) {
                viewHolder.titleView.setTypeface(Typeface.create(
                        this.context.getResources().getString(R.string.roboto_black), Typeface.NORMAL));
                viewHolder.hintView.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.titleView.setTypeface(Typeface.create(
                        this.context.getResources().getString(R.string.roboto_regular), Typeface.NORMAL));
                viewHolder.hintView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
}
