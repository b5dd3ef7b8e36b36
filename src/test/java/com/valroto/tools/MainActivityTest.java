package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends DeviceTest {

    @Test
    public void launcherOpensTwoTabsWithTools() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tl_conversation_title);
        assertEquals(2, tabs.getTabCount());
        assertEquals("收藏", tabs.getTabAt(0).getText());
        assertEquals("全部", tabs.getTabAt(1).getText());
        ListView all = (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_content + ":1").getView();
        assertEquals(8, all.getAdapter().getCount());
        assertTrue(texts(all).contains("ADB WIFI"));
    }
}
