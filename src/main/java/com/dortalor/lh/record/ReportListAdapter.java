/*
 * Adapts a list of maps to a list view: row 0 shows a suggestion, and every other row shows one
 * test result. Each map at position 1 or later must hold non-null values under first, result,
 * utctime, status and checked. setData replaces the list, toggleChecked swaps in a copy of one map
 * with checked flipped, and both trigger a refresh. getItemViewType splits rows by kind and
 * status, and getView inflates the matching layout once, keeps its views in a holder tag, and
 * styles the row from status, checked, result and time.
 */
package com.dortalor.lh.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortalor.custom.IconFontTextView;
import com.dortalor.lh.R;
import com.dortalor.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 报告列表：第一行显示建议，其余各行显示测试结果
 */
public class ReportListAdapter extends BaseAdapter {
    /**
     * Stays null until setData is called; getCount and getView read it, so setData must come
     * before the adapter is attached.
     */
    private ArrayList<HashMap<String, Object>> data = null;
    private LayoutInflater inflater;
    private Context context;
    /**
     * shortDateFormat makes the date text for first rows, and fullDateFormat is used only to test
     * whether a row falls on today's date.
     */
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd", Locale.CHINA);
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MMM-dd");
    /**
     * Shown under the heading in row 0. setSuggestion does not refresh the list, so a new value
     * appears on the next redraw.
     */
    private String suggestion = "";

    ReportListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public ArrayList<HashMap<String, Object>> getData() {
        return data;
    }

    /**
     * 切换指定位置条目的选中状态
     */
    void toggleChecked(int index) {
        // Builds a new map from the five known keys, so any other key is dropped. The old map is
        // left unchanged. checked must hold a Boolean, or the unboxing throws.
        HashMap<String, Object> listItemMap = new HashMap<>();
        listItemMap.put("first", data.get(index).get("first"));
        listItemMap.put("result", data.get(index).get("result"));
        listItemMap.put("utctime", data.get(index).get("utctime"));
        listItemMap.put("status", data.get(index).get("status"));
        listItemMap.put("checked", !(Boolean) data.get(index).get("checked"));
        data.set(index, listItemMap);
        notifyDataSetChanged();
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * 在此设置试图每一条目显示的内容
     */
    public void setData(ArrayList<HashMap<String, Object>> data) {
        // Stores the caller's list itself, so later changes made through the caller's reference
        // show up on the next redraw.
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
     * The view type depends on the row kind (suggestion, first or plain) and on the status, so a
     * recycled view only comes back to a row of the same kind and status. This keeps the tag casts
     * below, the choice of first or plain layout and the status styling correct.
     */
    @Override
    public int getItemViewType(int position) {
        // Row 0 is type 0. First rows are 1 when status is true and 2 otherwise, and plain rows
        // are 3 or 4. Example: first false and status false give 3 + 1 = 4.
        if (position == 0) {
            return 0;
        }
        int type = (boolean) data.get(position).get("first") ? 1 : 3;
        return (boolean) data.get(position).get("status") ? type : type + 1;
    }

    /**
     * Type numbers run from 0 to 4, matching getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SuggestHolder imageHolder = null;
        ItemHolder layoutHolder = null;
        // The layout comes from the position and the row's first flag, and the views are looked up
        // only here, then kept in the tag.
        if (convertView == null) {
            if (position == 0) {
                convertView = inflater.inflate(R.layout.custom_report_list_item_upper, null);
                TextView suggestView = (TextView) convertView.findViewById(R.id.report_list_item_upper_suggest);
                imageHolder = new SuggestHolder(suggestView);
                convertView.setTag(imageHolder);
            } else {
                if ((boolean) data.get(position).get("first")) {
                    convertView = inflater.inflate(R.layout.custom_report_list_item_first_select, null);
                    IconFontTextView checkIcon = (IconFontTextView) convertView.findViewById(R.id.report_list_item_first_check_icon);
                    LinearLayout itemBackground = (LinearLayout) convertView.findViewById(R.id.report_list_item_first_background);
                    IconFontTextView resultIcon = (IconFontTextView) convertView.findViewById(R.id.report_list_item_first_result_icon);
                    TextView resultText = (TextView) convertView.findViewById(R.id.report_list_item_first_result_text);
                    TextView resultTime = (TextView) convertView.findViewById(R.id.report_list_item_first_result_time);
                    TextView resultDate = (TextView) convertView.findViewById(R.id.report_list_item_first_result_date);

                    layoutHolder = new ItemHolder(checkIcon, itemBackground, resultIcon, resultText, resultTime, resultDate);
                } else {
                    convertView = inflater.inflate(R.layout.custom_report_list_item_select, null);
                    IconFontTextView checkIcon = (IconFontTextView) convertView.findViewById(R.id.report_list_item_check_icon);
                    LinearLayout itemBackground = (LinearLayout) convertView.findViewById(R.id.report_list_item_background);
                    IconFontTextView resultIcon = (IconFontTextView) convertView.findViewById(R.id.report_list_item_result_icon);
                    TextView resultText = (TextView) convertView.findViewById(R.id.report_list_item_result_text);
                    TextView resultTime = (TextView) convertView.findViewById(R.id.report_list_item_result_time);
                    TextView resultDate = (TextView) convertView.findViewById(R.id.report_list_item_result_date);

                    layoutHolder = new ItemHolder(checkIcon, itemBackground, resultIcon, resultText, resultTime, resultDate);
                }
                convertView.setTag(layoutHolder);
            }
        } else {
            // The cast matches because the view type keeps row 0 views apart from result-row
            // views.
            if (position != 0) {
                layoutHolder = (ItemHolder) convertView.getTag();
            } else {
                imageHolder = (SuggestHolder) convertView.getTag();
            }
        }
        if (position != 0) {
            // With status true, checked rows get the pink icon and checked background, and others
            // get the grey icon and plain background.
            if ((boolean) data.get(position).get("status")) {
                layoutHolder.checkIcon.setText(context.getResources().getString(R.string.ic_report_checkBox_checked));
                if ((boolean) data.get(position).get("checked")) {
                    layoutHolder.checkIcon.setText(context.getResources().getString(R.string.ic_report_checkBox_checked2));
                    layoutHolder.checkIcon.setTextColor(context.getResources().getColor(R.color.lh_report_main_list_item_icon_pink));
                    layoutHolder.itemBackground.setBackground(context.getDrawable(R.drawable.report_list_view_item_bk_checked));
                } else {
                    layoutHolder.checkIcon.setText(context.getResources().getString(R.string.ic_report_checkBox_checked));
                    layoutHolder.checkIcon.setTextColor(context.getResources().getColor(R.color.lh_report_main_list_item_gary));
                    layoutHolder.itemBackground.setBackground(context.getDrawable(R.drawable.report_list_view_item_bk));
                }
            } else {
                // With status false, the hour text from AppHelper.hour24 is parsed to an int: 0
                // through 12 gives the day icon, and anything else gives the night icon. Example:
                // hour 12 shows day, and 13 shows night.
                if (Integer.valueOf(AppHelper.hour24.format(new Date((long) data.get(position).get("utctime")))) >= 0 && Integer.valueOf(AppHelper.hour24.format(new Date((long) data.get(position).get("utctime")))) <= 12) {
                    layoutHolder.checkIcon.setText(context.getResources().getString(R.string.ic_report_day));
                } else {
                    layoutHolder.checkIcon.setText(context.getResources().getString(R.string.ic_report_night));
                }
            }

            String resultStr;
            String result = "";
            // Codes 1, 2 and 3 map to low, high and peak; any other code shows the error icon and
            // the literal text ERROR.
            switch ((int) data.get(position).get("result")) {
                case 1:
                    resultStr = context.getResources().getString(R.string.ic_result_low);
                    result = context.getResources().getString(R.string.common_low);
                    break;
                case 2:
                    resultStr = context.getResources().getString(R.string.ic_result_high);
                    result = context.getResources().getString(R.string.common_high);
                    break;
                case 3:
                    resultStr = context.getResources().getString(R.string.ic_result_peak);
                    result = context.getResources().getString(R.string.common_peak);
                    break;
                default:
                    resultStr = context.getResources().getString(R.string.ic_result_error);
                    result = "ERROR";
                    break;
            }
            layoutHolder.resultIcon.setText(resultStr);
            layoutHolder.resultText.setText(result);
            layoutHolder.resultTime.setText(AppHelper.formatTime(context, new Date((long) data.get(position).get("utctime"))));
            // Only first rows show a date: the "today" string when the full date matches today's,
            // otherwise the short date up to any comma. INVISIBLE keeps the date's space in plain
            // rows.
            if ((boolean) data.get(position).get("first")) {
                String findeDate = fullDateFormat.format(new Date((long) data.get(position).get("utctime")));
                String todayIndex = shortDateFormat.format(new Date((long) data.get(position).get("utctime")));
                String todayStr = fullDateFormat.format(new Date(System.currentTimeMillis()));
                if (findeDate.equals(todayStr)) {
                    layoutHolder.resultDate.setText(context.getResources().getString(R.string.main_today));
                } else {
                    layoutHolder.resultDate.setText(todayIndex.split(",")[0]);
                }
                layoutHolder.resultDate.setVisibility(View.VISIBLE);
            } else {
                layoutHolder.resultDate.setVisibility(View.INVISIBLE);
            }
        } else {
            // The heading string and the suggestion are joined by a newline. Without a holder, the
            // view is returned unchanged.
            String result = context.getString(R.string.main_suggest) + "\n" + suggestion;
            if (imageHolder == null) {
                return convertView;
            }
            imageHolder.suggestView.setText(result);
        }
        return convertView;
    }

    /**
     * 表格单元视图元素
     */
    private class ItemHolder {
        /**
         * Views of one result row, looked up once at inflate time and kept as the row's tag.
         */
        IconFontTextView checkIcon;
        LinearLayout itemBackground;
        IconFontTextView resultIcon;
        TextView resultText, resultTime, resultDate;

        ItemHolder(IconFontTextView checkIcon, LinearLayout itemBackground, IconFontTextView resultIcon, TextView resultText, TextView resultTime, TextView resultDate) {
            this.checkIcon = checkIcon;
            this.itemBackground = itemBackground;
            this.resultIcon = resultIcon;
            this.resultText = resultText;
            this.resultTime = resultTime;
            this.resultDate = resultDate;
        }
    }

    private class SuggestHolder {
        /**
         * The one text view of the suggestion row, kept as that row's tag.
         */
        TextView suggestView;

        SuggestHolder(TextView suggestView) {
            this.suggestView = suggestView;
        }
    }
}
