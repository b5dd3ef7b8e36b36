/*
 * Lists the app's tools as icon-and-name rows and opens the tapped tool's activity. TOOLS, ICONS
 * and the labels built in loadTools are parallel by index, and shown maps each visible row back to
 * that index, so row p acts on TOOLS[shown.get(p)]. Favourites are stored as tool class simple
 * names. AppListFragment also uses toggleCollected, for package names under a different key.
 * loadTools rebuilds shown and sets a new adapter each time, and it runs again after every toggle
 * and on resume.
 */
package com.valroto.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valroto.tools.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The tool list of one main-screen tab: "全部" shows every tool, "收藏" only the favourites kept
 * in prefs "updata" under "collectTool". A long press puts a tool into or takes it out of the
 * favourites.
 */
public class ToolListFragment extends Fragment {
    /**
     * Order matters here: ICONS and the labels in loadTools follow these positions, and the simple
     * names of these classes are what the favourites list stores.
     */
    static final Class<?>[] TOOLS = {Build.class, Dpi.class, Cpu.class, Unins.class,
            BatteryManagerActivity.class, AdbWifiActivity.class, LocationActivity.class, ScreenActivity.class};
    static final int[] ICONS = {R.drawable.icon_build, R.drawable.icon_dpi, R.drawable.icon_cpu, R.drawable.icon_unins,
            R.drawable.icon_battery, R.drawable.icon_adb_wifi, R.drawable.icon_other, R.drawable.icon_screen};
    /**
     * Null until onCreateView; onResume checks for that before loading.
     */
    ListView listView;
    // the index in TOOLS of each row shown
    List<Integer> shown = new ArrayList<>();

    /**
     * The title is read back in loadTools, and only the exact text 全部 shows every tool; any other
     * title shows only favourites.
     */
    public static ToolListFragment newInstance(String title) {
        ToolListFragment fragment = new ToolListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Adds the name to the comma-separated list under key in prefs "updata", or removes it if it
     * is there. Returns true when the name was added.
     */
    public static boolean toggleCollected(Context context, String key, String name) {
        // A missing key reads as an empty string, and splitting that yields one empty entry;
        // removing it keeps an empty entry out of the stored list.
        SharedPreferences sp = context.getSharedPreferences("updata", Context.MODE_PRIVATE);
        List<String> names = new ArrayList<>(Arrays.asList(sp.getString(key, "").split(",")));
        names.remove("");
        // List.remove(Object) takes out the first occurrence and reports whether one was there, so
        // it serves as the membership test. For example, with "Cpu,Dpi" stored, Dpi gives "Cpu"
        // and returns false, while Unins gives "Cpu,Dpi,Unins" and returns true.
        boolean added = !names.remove(name);
        if (added) {
            names.add(name);
        }
        // commit writes the prefs file before returning, on the calling thread.
        sp.edit().putString(key, TextUtils.join(",", names)).commit();
        return added;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On the 收藏 tab rows skip tools, so the row position alone would point at the
                // wrong class.
                startActivity(new Intent(getActivity(), TOOLS[shown.get(position)]));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean added = toggleCollected(getActivity(), "collectTool", TOOLS[shown.get(position)].getSimpleName());
                ToastUtils.showToast(getActivity(), added ? "已收藏" : "已取消收藏");
                loadTools();
                // Returning true consumes the press, so the ordinary click does not also open the
                // tool.
                return true;
            }
        });
        return listView;
    }

    // MainActivity also calls this on both tabs whenever a tab is selected
    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            loadTools();
        }
    }

    void loadTools() {
        String[] labels = {getString(R.string.Build), getString(R.string.Dpi), "CPU", getString(R.string.Unins),
                getString(R.string.Battery), "ADB WIFI", "虚拟定位", getString(R.string.ScreenActivity)};
        // The empty entry from splitting an empty value stays in this list; it matches no class
        // name, so nothing extra is shown.
        List<String> collected = Arrays.asList(getActivity().getSharedPreferences("updata", Context.MODE_PRIVATE)
                .getString("collectTool", "").split(","));
        boolean all = "全部".equals(getArguments().getString("title"));
        List<HashMap<String, Object>> rows = new ArrayList<>();
        shown.clear();
        for (int i = 0; i < TOOLS.length; i++) {
            if (all || collected.contains(TOOLS[i].getSimpleName())) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("icon", ICONS[i]);
                row.put("name", labels[i]);
                rows.add(row);
                shown.add(i);
            }
        }
        // SimpleAdapter pairs the keys with the view ids in order: the Integer under icon is set
        // on the ImageView as a drawable resource, and the name is set as text.
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.item_icon_text,
                new String[]{"icon", "name"}, new int[]{R.id.iv_icon, R.id.tv_name}));
    }
}
