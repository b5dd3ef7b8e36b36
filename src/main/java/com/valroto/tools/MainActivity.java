/*
 * Main screen that shows two tabs of ToolListFragment, checks root access and /system write access
 * off the UI thread, and checks for updates. The update check loads a web page in a WebView and
 * parses digits from its title. The "updata" preferences hold the last tab index, the noAlarm flag
 * that silences root warnings, and per-version flags for the update prompt and release notes. On
 * API 23 and above the root checks start from the permission result callback; below that, onCreate
 * starts them. The version numbers parsed from the title are passed to SettingActivity when its
 * button is tapped.
 */
package com.valroto.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valroto.tools.utils.DialogUtils;
import com.valroto.tools.utils.DialogUtils.ConfirmCallback;
import com.valroto.tools.utils.DialogUtils.ItemAddCallback;
import com.valroto.tools.utils.TestActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Loaded from the preference keyed by the latest version's digits; 1 means the user chose to
     * ignore that release.
     */
    int versionNotified = 0; // 用来标记是否已经提示用户可以更新，0代表未提示
    /**
     * Loaded from the key currentV + "info"; 0 means this version's notes have not been shown yet.
     */
    int infoShown = 0;   //标记是否显示过更新内容
    /**
     * Digits of the page title as an int, e.g. a title containing 1.2.3 gives 123; stays 0 until
     * the title arrives.
     */
    int lastVersion = 0; //最新的软件版本名 默认是0
    int currentVersion = 0; //当前软件版本名
    /**
     * fragments and tabTitles are filled in the same order, so one position indexes both in
     * TabPagerAdapter.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>(); // tab的标题
    private TabLayout tabLayout;
    private ViewPager viewPager;
    String downloadUrl = "https://www.coolapk.com/apk/com.valroto.tools"; //下载地址
    WebView webView;
    String updateInfo;

    private void bindViews() {
        tabLayout = findViewById(R.id.tl_conversation_title);
        viewPager = findViewById(R.id.vp_content);
    }

    private void setupTabs() {
        fragments.add(ToolListFragment.newInstance("收藏"));
        fragments.add(ToolListFragment.newInstance("全部"));
        tabTitles.add("收藏");
        tabTitles.add("全部");

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The adapter is set before setupWithViewPager, which builds the tabs from its page
        // titles.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }


    /**
     * Starts su and sends only exit, so the result depends only on whether a root shell opens:
     * exit status 0 gives true, any other status or an exception gives false. waitFor blocks, so
     * callers run this off the UI thread.
     */
    public boolean checkRootAccess(String path) {
        Process process;
        DataOutputStream os;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            if (process.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
            return false;}
            return false;
    }


    public boolean copyToSystem(String path) {
        // 生成一个新的文件用来测试能否拷贝文件到system分区
        File temp = new File("sdcard/fox.txt/");
        // A failed test-file write is ignored; the later cp decides the result.
        try {
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write("test".getBytes());
            fos.close();
        } catch (IOException e) {

        }
        Process process;
        DataOutputStream os;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // Remounts /system read-write, then copies the test file there. The backslash before
            // cp bypasses any shell alias, and the bare exit returns cp's status, which becomes
            // the exit value checked below.
            os.writeBytes("mount -o rw,remount /system" + "\n");
            os.writeBytes("\\cp -f /sdcard/fox.txt /system/fox.txt"  + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            if (process.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    // 标题栏返回按钮点击事件
    public void back(View view) {
        finish();
    }

    // 0代表获取root权限失败，1代表system分区未解锁
    public void showRootWarning(final int errorcode) {
        // The checks run on a worker thread, so the dialog is shown from the UI thread, and only
        // while this screen is still open.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRootWarning(errorcode);
                }
            });
            return;
        }
        // errorcode 0 picks the root message and any other value picks the system-partition one.
        // Once 不再提示 sets noAlarm, neither warning appears again.
        SharedPreferences sp =getSharedPreferences("updata",MODE_PRIVATE);
        boolean isShow = sp.getBoolean("noAlarm",false);
        if (!isShow && DialogUtils.isActivityAlive(this)){
            String title;
            String message;
            if (errorcode == 0){
                title = "缺少root权限";
                message = "请检查设备是否拥有root权限或者是否给予了本软件root权限，软件缺少root权限将无法正常使用";
            }else {
                title = "system分区未解锁";
                message = "system分区未解锁，请尝试解锁系统分区，否则软件部分功能将无法正常使用";
            }
            DialogUtils.showConfirmDialog(this,title,message,"确定","不再提示", new ItemAddCallback() {
            @Override
            public void onAdd() {
                SharedPreferences sp =getSharedPreferences("updata",MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("noAlarm", true);
                edit.apply();
            }
        });
        }
    }
    // 点击更新，弹出网页，跳转到下载界面
    public void openDownloadPage() {
        Intent intent = new Intent();
        intent.setData(Uri.parse(downloadUrl));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }


    /**
     * Tries the copy only when root is present, so at most one warning appears: code 0 without
     * root, code 1 with root but no write to /system. It runs on a worker thread, and
     * showRootWarning moves to the UI thread itself.
     */
    public void checkSystemWritable() {
        // 检查是否获取了root权限并且检查是否能够拷贝文件到system分区，并根据结果进行弹窗提示
        try {
            if (!checkRootAccess(getPackageCodePath())) {
                showRootWarning(0);
            } else {
                //拥有root权限，但测试拷贝文件失败
                if (!copyToSystem(getPackageCodePath())) {
                    showRootWarning(1);
                }
            }
        } catch (Exception e)
        {

        }
    }

    /**
     * Root check without the /system copy test, used when storage write permission was not
     * granted.
     */
    public void checkRootOnly() {
        try {
            if (!checkRootAccess(getPackageCodePath())) {
                showRootWarning(0);
            }
        }catch (Exception e){

        }
    }

    /**
     * Returns pi.versionName, or "0" when the package lookup fails; the title handler then strips
     * it to digits.
     */
    public String getVersionName() {
        String versionName = "0";
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (NameNotFoundException e) {
            versionName = "0";
        }
        return versionName;
    }

    public void requestStoragePermissions() {
        // Request code 1 pairs with onRequestPermissionsResult. When both permissions are already
        // granted no request is made, so that callback and the root checks it starts do not run.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setting) {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            // 将当前软件版本和最新版本传递到下一个页面
            intent.putExtra("currentVersion",currentVersion);
            intent.putExtra("lastVersion",lastVersion);
            startActivity(intent);


        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);    //隐藏标题
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//充满状态栏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, TestActivity.class));
            }
        });
        bindViews();
        setupTabs();
        findViewById(R.id.setting).setOnClickListener(this);
        final SharedPreferences sp = getSharedPreferences("updata", Context.MODE_PRIVATE);
        // The saved index must be 0 or 1, matching the two tabs from setupTabs, since getTabAt
        // returns null for any other index.
        int pageIndex = sp.getInt("pageIndex", 0); //获取上一次打开的是哪一页
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every selection calls onResume on both fragments directly, so both lists get
                // their resume handling again, not only the selected one.
                fragments.get(0).onResume();
                fragments.get(1).onResume();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The listener is already registered, so restoring a tab other than the current one also
        // fires onTabSelected.
        tabLayout.getTabAt(pageIndex).select();

        //SDK>=6.0动态授权

        if (Build.VERSION.SDK_INT >= 23) {
            requestStoragePermissions();
        } else {
            // su waits for the root manager's answer, so the check runs off the UI thread.
            new Thread() {
                @Override
                public void run() {
                    checkSystemWritable();
                }
            }.start();
        }

        //获取网页检查更新
         final Pattern pattern = Pattern.compile("[^0-9]"); // 设置正则表达式，下面用来提取版本号
        webView = findViewById(R.id.mainWebView1);

        // 获取网页的标题，接收后立即进行处理
        WebChromeClient wc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);


                String lastV = pattern.matcher(title).replaceAll("").trim();
                // A title with no digits leaves lastVersion as it was; an empty currentV likewise
                // leaves currentVersion unchanged.
                if (lastV.length()>0){
                lastVersion = Integer.parseInt(lastV);}           //最新版本号
                String currentV = pattern.matcher(getVersionName()).replaceAll("").trim();
                if (currentV.length()>0){
                currentVersion = Integer.parseInt(currentV);}     //当前版本号
                // The digit strings serve as preference keys: lastV (e.g. "123") holds the ignore
                // flag for that release, and currentV plus "info" (e.g. "122info") marks this
                // install's notes as shown.
                versionNotified = sp.getInt(lastV,0);      //判断是否提示过更新
                infoShown = sp.getInt(currentV + "info",0);       //判断本版本是否提示过更新内容


                //软件有新版本且未提示过才提示用户更新
                if (versionNotified == 0&&currentVersion<lastVersion) {
                    ConfirmCallback callback = new ConfirmCallback() {
                        @Override
                        public void onCancel() {        //点击忽略时不再提示本版本可以更新
                                    // Storing 1 under lastV silences the prompt for this release
                                    // only; a newer release has a different key and prompts again.
                                    versionNotified = 1;
                                    SharedPreferences.Editor edit = getSharedPreferences("updata",MODE_PRIVATE).edit();
                                    edit.putInt(lastV, versionNotified);	//修改本版本运行的状态
                                    edit.commit();
                        }

                        @Override
                        public void onConfirm() {
                            // Confirming opens downloadUrl through an ACTION_VIEW intent and
                            // leaves the flag unset, so the prompt can come back on a later
                            // launch.
                            openDownloadPage();

                        }
                    };
                    DialogUtils.showTwoButtonDialog(MainActivity.this,DialogUtils.createDialog(MainActivity.this),"更新提示","有新版本可更新，是否立即更新。","忽略","更新",callback);
                }
                //本版本运行时显示此版本更新的内容
                if (infoShown == 0){
                    // The flag is written right after the dialog is shown, so the notes appear
                    // once per installed version.
                    updateInfo = getString(R.string.update_info);
                    DialogUtils.showOneButtonDialog(MainActivity.this,"更新内容",updateInfo,"朕已阅");
                    SharedPreferences.Editor edit = getSharedPreferences("updata",MODE_PRIVATE).edit();
                    edit.putInt(currentV + "info",1);
                    edit.commit();
                }
            }
        };

        webView.setWebChromeClient(wc);

        //如果页面链接还有连接内容，防止点击后跳转到系统的默认浏览器
        WebViewClient wvc = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView; returning true replaces the default handling,
                // which would pass the URL to another app.
                webView.loadUrl(url);
                return true;
            }
        };
        // Both clients are set before loadUrl, so the title handling that drives the update check
        // applies to the first page load.
        webView.setWebViewClient(wvc);
        //加载链接
        webView.loadUrl(downloadUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Index 1 is WRITE_EXTERNAL_STORAGE in request order, and 0 is PERMISSION_GRANTED.
                // An empty result array falls through to the root-only check. Both checks wait for
                // su, so they run off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        if (grantResults.length > 1 && grantResults[1] == 0) {
                            checkSystemWritable();
                        } else {
                            checkRootOnly();
                        }
                    }
                }.start();
            }
            ;
        }
    }

    /**
     * Serves the shared fragments and tabTitles lists by position, so both lists must stay the
     * same length.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }


}
