/*
 * Backs a list view with location entries, showing each entry's leading word, its name and a
 * selection mark. Callers replace the whole list through setItems, which asks the list view to
 * redraw. getView then recycles row views through a holder kept in each row's tag, so child views
 * are looked up once per inflated row rather than on every scroll.
 */
package com.vivo.demovideo.store.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.demovideo.store.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends BaseAdapter {

    /**
     * Starts as an empty list rather than null, so getCount returns 0 before setItems is ever
     * called.
     */
    private List<LocationItem> items = new ArrayList<>();
    private Context context = null;
    private LayoutInflater inflater;

    public LocationAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Keeps the given list reference as is; notifyDataSetChanged makes the list view request its
     * rows again.
     */
    public void setItems(List<LocationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {

        // Indexes outside 0..size-1 yield null instead of throwing.
        if ((i >= 0) && (i < items.size())) {
            return items.get(i);
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup group) {

        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are cached in a ViewHolder set as its tag. Otherwise the cached holder is
        // read back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_location, group, false);
            holder = new ViewHolder();
            holder.firstWordView = convertView.findViewById(R.id.text_first_word);
            holder.nameView = convertView.findViewById(R.id.text_name);
            holder.iconView = convertView.findViewById(R.id.icon_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if ((i >= 0) && (i < items.size())) {
            // 赋值
            holder.firstWordView.setText(items.get(i).firstWord);
            holder.nameView.setText(items.get(i).name);
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same
            // whether or not the entry is selected.
            if (items.get(i).selected) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        } else {
            return null;
        }


    }

    private static final class ViewHolder {
        TextView firstWordView;
        TextView nameView;
        ImageView iconView;
    }
}
