/*
 * Shows one list of apps as icon-and-name rows and turns a tap on a row into a dialog of actions
 * that depend on that app's flags. setApps replaces the contents of the fragment's own list and
 * refreshes the adapter once the view exists. The adapter is built in onCreateView over that same
 * list, so apps handed over before the view was created still show. The chosen action is matched
 * back by its label text in runAction. runAction looks up the package's APK path and passes the
 * work to static Unins methods, or for favourites to ToolListFragment.toggleCollected followed by
 * a code posted to Unins.handler.
 */
package com.valroto.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valroto.tools.module.AppInfo;
import com.valroto.tools.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of Unins ("collect", "all", "user", "system" or "ice"). A tap on an app offers the
 * actions that Unins runs.
 */
public class AppListFragment extends Fragment {
    // a copy, since Unins refills its own lists on the scanner thread
    private final List<AppInfo> apps = new ArrayList<>();
    private ArrayAdapter<AppInfo> adapter;

    /**
     * The type is kept in the arguments bundle rather than a constructor parameter, because the
     * framework restores arguments when it re-creates a fragment.
     */
    public static AppListFragment newInstance(String type) {
        AppListFragment fragment = new AppListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Clearing and refilling keeps the same list object the adapter was built on, so
     * notifyDataSetChanged is enough to redraw. Before onCreateView the adapter is null and the
     * data simply waits in apps.
     */
    public void setApps(List<AppInfo> list) {
        apps.clear();
        apps.addAll(list);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
        // The adapter reads the fragment's list directly. getView reuses convertView when the
        // ListView recycles a row, and it sets both icon and name on every bind, so a recycled row
        // never keeps the previous app's values.
        adapter = new ArrayAdapter<AppInfo>(getActivity(), R.layout.item_icon_text, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_icon_text, parent, false);
                ((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(getItem(position).getIcon());
                ((TextView) view.findViewById(R.id.tv_name)).setText(getItem(position).getName());
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes apps directly, which matches the rows because the adapter draws
                // from that same list.
                showActions(apps.get(position));
            }
        });
        return listView;
    }

    /**
     * Labels follow the app's current flags: collected gives 取消收藏 instead of 收藏, frozen gives 解冻
     * instead of 冻结, and 移动到系统应用 appears only for non-system apps. A user app that is neither
     * collected nor frozen gets six entries: 收藏, 卸载, 冻结, 隐藏, 移动到系统应用, 重启应用. A system app gets
     * five.
     */
    private void showActions(final AppInfo app) {
        final List<String> actions = new ArrayList<>();
        actions.add(app.isCollected() ? "取消收藏" : "收藏");
        actions.add("卸载");
        actions.add(app.isFrozen() ? "解冻" : "冻结");
        actions.add("隐藏");
        if (!app.isSystemApp()) {
            actions.add("移动到系统应用");
        }
        actions.add("重启应用");
        new AlertDialog.Builder(getActivity()).setTitle(app.getName())
                .setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the same actions list the dialog was built from,
                        // so the exact label is recovered and passed on.
                        runAction(actions.get(which), app);
                    }
                }).show();
    }

    /**
     * Dispatch is by label text, so every case here must match a string added in showActions
     * character for character; a label with no case does nothing.
     */
    private void runAction(String action, AppInfo app) {
        String packageName = app.getPackageName();
        // codePath is this app's own APK path, handed to the Unins calls that take it.
        String codePath = getActivity().getPackageCodePath();
        String apkPath;
        try {
            // A package that is gone by the time of the tap throws NameNotFoundException. apkPath
            // is then empty and is still passed to hideApp and moveToSystem.
            apkPath = getActivity().getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            apkPath = "";
        }
        switch (action) {
            case "收藏":
            case "取消收藏":
                // Both labels share one toggle. Favourite apps are stored by package name under
                // collectApp, in the same prefs file as favourite tools.
                ToolListFragment.toggleCollected(getActivity(), "collectApp", packageName);
                DialogUtils.sendCode(Unins.handler, 3);
                break;
            case "卸载":
                // System apps go through uninstallSystemApp, which also gets this app's code path;
                // user apps go through uninstall with only the package name.
                if (app.isSystemApp()) {
                    Unins.uninstallSystemApp(codePath, packageName);
                } else {
                    Unins.uninstall(packageName);
                }
                break;
            case "冻结":
                // The command is the text pm disable plus the package, for example pm disable
                // com.example.app; 解冻 sends pm enable the same way.
                Unins.runRootCommandAsync("pm disable " + packageName);
                break;
            case "解冻":
                Unins.runRootCommandAsync("pm enable " + packageName);
                break;
            case "隐藏":
                Unins.hideApp(packageName, apkPath);
                break;
            case "移动到系统应用":
                Unins.moveToSystem(codePath, apkPath);
                break;
            case "重启应用":
                Unins.disableAndEnable(packageName);
                break;
        }
    }
}
