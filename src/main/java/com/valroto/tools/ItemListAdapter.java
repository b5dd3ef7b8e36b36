/*
 * Turns a list of strings into rows with a value text and a delete control, and reports taps back
 * by row position through two callback interfaces. The adapter holds the caller's list, so the
 * owner changes it and then calls notifyDataSetChanged; positions passed to the callbacks index
 * that same list. Both listeners must be set before a row can be tapped, since getView calls them
 * directly.
 */
package com.valroto.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Dpi's quick-set list: a tap on a value applies it, the delete control removes it.
 */
public class ItemListAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;
    private OnItemClickListener itemClickListener;
    private OnDeleteListener deleteListener;

    public ItemListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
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
        // The row position doubles as the id, so ids shift down by one for every row after a
        // removed item.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
        TextView value = view.findViewById(R.id.tv_value);
        value.setText(items.get(position));
        // Both listeners are attached again on every bind, so a recycled row reports its current
        // position, not the position it was first inflated for.
        value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(position);
            }
        });
        view.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onDelete(position);
            }
        });
        return view;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }
}
