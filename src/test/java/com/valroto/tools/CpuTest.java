/*
 * Robolectric tests of the CPU tool on a fake four-core device under /sys/devices/system/cpu. The
 * first test covers each core row's label, frequency and online switch. A switch tap writes the
 * core's online file, and a failed write without root leaves the switch on. The second covers the
 * thermal switch, which backs up and deletes the thermal files, restores them, and keeps its state
 * across a reopen. The third covers the governor picker, which lists five governors and writes the
 * chosen one.
 */
package com.valroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CpuTest extends DeviceTest {
    /**
     * Ends with a slash so core paths can be appended directly.
     */
    static final String CPU = "/sys/devices/system/cpu/";
    ActivityController<Cpu> controller;
    ListView cores;

    @Before
    public void open() {
        controller = openTool(Cpu.class, "CPU");
        cores = controller.get().findViewById(R.id.cpuListView1);
    }

    @After
    public void close() {
        controller.destroy();
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so each call reflects the adapter's
     * lists at that moment.
     */
    View row(int core) {
        return cores.getAdapter().getView(core, null, cores);
    }

    @Test
    public void coresShownAndSwitched() {
        assertEquals(4, cores.getAdapter().getCount());
        assertEquals("CPU2", text(row(2), R.id.tv_label));
        assertEquals("频率：2400Mhz", text(row(2), R.id.tv_freq));
        // The file holds kHz: the 1200000 written here must show as 1200Mhz, a division by 1000.
        assertTrue(writeFile(CPU + "cpu0/cpufreq/scaling_cur_freq", "1200000\n"));
        // Polled, since the row changes only once the tool has read the file again.
        assertTrue(waitFor(() -> text(row(0), R.id.tv_freq).equals("频率：1200Mhz")));
        assertTrue(((Switch) row(1).findViewById(R.id.sw_online)).isChecked());
        row(1).findViewById(R.id.sw_online).performClick();
        assertEquals("close cpu1", ShadowToast.getTextOfLatestToast());
        // Turning a core off writes 0 and a newline into its online file; turning it back on
        // writes 1.
        assertEquals("0\n", readFile(CPU + "cpu1/online"));
        assertFalse(((Switch) row(1).findViewById(R.id.sw_online)).isChecked());
        row(1).findViewById(R.id.sw_online).performClick();
        assertEquals("1\n", readFile(CPU + "cpu1/online"));

        // Without root the write fails: the toast shows an error code, and the switch returns to
        // checked because the core's flag stays true and the adapter redraws from it.
        setRooted(false);
        row(3).findViewById(R.id.sw_online).performClick();
        assertEquals("错误03", ShadowToast.getTextOfLatestToast());
        assertTrue(((Switch) row(3).findViewById(R.id.sw_online)).isChecked());
        assertEquals("1\n", readFile(CPU + "cpu3/online"));
    }

    @Test
    public void thermalFilesBackedUpRemovedAndRestored() {
        Switch thermal = controller.get().findViewById(R.id.cpuSwitch1);
        thermal.setChecked(true);
        assertEquals("温控文件已删除并备份", ShadowToast.getTextOfLatestToast());
        assertFalse(new File("/system/etc/thermal-engine.conf").exists());
        assertFalse(new File("/system/vendor/bin/thermal-engine").exists());
        // The 8996 config is kept as a .fox backup rather than being lost.
        assertTrue(new File("/system/etc/thermal-engine-8996.conf.fox").exists());
        // reopened, the files stay as the saved switch shows
        controller.destroy();
        open();
        thermal = controller.get().findViewById(R.id.cpuSwitch1);
        assertTrue(thermal.isChecked());
        assertFalse(new File("/system/etc/thermal-engine.conf").exists());
        thermal.setChecked(false);
        assertEquals("温控文件已恢复", ShadowToast.getTextOfLatestToast());
        assertTrue(new File("/system/etc/thermal-engine.conf").exists());
        assertTrue(new File("/system/etc/thermal-engine-8996.conf").exists());
        assertTrue(new File("/system/vendor/bin/thermal-engine").exists());
    }

    @Test
    public void governorListedSetAndShown() {
        Cpu cpu = controller.get();
        assertEquals("设置CPU工作模式：interactive", text(cpu.getWindow().getDecorView(), R.id.cpumodel));
        cpu.findViewById(R.id.cpumodel).performClick();
        // The recorded intent is used to build the Cpumodel activity by hand, since Robolectric
        // does not launch started activities itself.
        Cpumodel model = Robolectric.buildActivity(Cpumodel.class, shadowOf(cpu).getNextStartedActivity()).setup().get();
        ListView governors = model.findViewById(R.id.cpumodelListView);
        assertEquals(5, governors.getAdapter().getCount());
        clickText(model.getWindow().getDecorView(), "说明");
        assertTrue(dialogWith("ondemand（按需响应模式）") != null);
        // Position 4 is the fifth entry, performance.
        governors.performItemClick(null, 4, 4);
        assertEquals("performance\n", readFile(CPU + "cpu0/cpufreq/scaling_governor"));
        assertTrue(model.isFinishing());
        // After a pause and resume, Cpu's label must show the governor just written.
        controller.pause().resume();
        assertEquals("设置CPU工作模式：performance", text(cpu.getWindow().getDecorView(), R.id.cpumodel));
    }
}
