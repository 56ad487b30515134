/*
 * Supplies rows for an Android list view from a list of maps, showing each map's "Title" value as
 * one line of text. getView inflates the valuelist_item_view layout only when no recycled row is
 * offered. It caches that row's title TextView in an ItemViewHolder stored as the view's tag, so
 * reused rows skip the resource and view lookups.
 */
package com.dortalor.lhkernel.activitys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 話出清單用 Adapter class
 */
public class ItemListAdapter extends BaseAdapter {
    private LayoutInflater inflater;  //載入項目欄layout
    private Context context;
    /**
     * Holds the caller's own list, not a copy; getCount and getView read it afresh on each call.
     */
    private ArrayList<HashMap<String, Object>> items;  //存放顯示項目的陣列

    public ItemListAdapter(Context _context, ArrayList<HashMap<String, Object>> list) {
        context = _context;
        inflater = LayoutInflater.from(context);
        items = list;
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemViewHolder holder;

        if (convertView == null) {
            //使用自訂的 valuelist_item_view 當作 layout
            convertView = inflater.inflate(context.getResources().getIdentifier("valuelist_item_view", "layout", context.getPackageName()), null);
            holder = new ItemViewHolder( (TextView) convertView.findViewById(context.getResources().getIdentifier("item_title", "id", context.getPackageName())) );
            convertView.setTag(holder);
        }
        else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // Each map must hold a non-null "Title" entry; a missing one makes get return null and
        // toString throw.
        holder.title.setText( items.get(position).get("Title").toString() );  //顯示項目名子
        return convertView;
    }

    //用來快取的類別
    private class ItemViewHolder {
        TextView title;  //項目元件

        ItemViewHolder(TextView tv) {
            title = tv;
        }
    }
}
