/*
 * Binds three lists by index into rows, each with a label, a frequency text and an on/off switch.
 * getCount follows labels, so online and freqs must be at least as long. A switch tap is passed up
 * by position, and then the adapter redraws from the lists. The switch therefore ends up showing
 * whatever the listener left in online, not the state the tap toggled it to.
 */
package com.valroto.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

/**
 * Cpu's core list: a row a core with its label, its frequency and a switch showing whether it is
 * online. The lists are Cpu's own, read at every redraw.
 */
public class SwitchListAdapter extends BaseAdapter {
    private Context context;
    private List<String> labels;
    private List<Boolean> online;
    private List<String> freqs;
    private OnSwitchClickListener listener;

    public SwitchListAdapter(Context context, List<String> labels, List<Boolean> online, List<String> freqs) {
        this.context = context;
        this.labels = labels;
        this.online = online;
        this.freqs = freqs;
    }

    public void setListener(OnSwitchClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_switch, parent, false);
        ((TextView) view.findViewById(R.id.tv_label)).setText(labels.get(position));
        ((TextView) view.findViewById(R.id.tv_freq)).setText(freqs.get(position));
        Switch onlineSwitch = view.findViewById(R.id.sw_online);
        // setChecked does not fire the click listener, so binding a row never reports a tap; only
        // a user click does.
        onlineSwitch.setChecked(online.get(position));
        onlineSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap still redraws the list, which snaps the switch back
                // to the value stored in online.
                if (listener != null) {
                    listener.onSwitchClick(position);
                }
                // the listener may have turned the core's flag back
                notifyDataSetChanged();
            }
        });
        return view;
    }

    public interface OnSwitchClickListener {
        void onSwitchClick(int position);
    }
}
