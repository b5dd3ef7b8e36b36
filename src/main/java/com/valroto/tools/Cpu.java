/*
 * Shows each CPU core with its current frequency and an on/off switch, and lets the user take
 * cores offline, remove or restore thermal files, and open the governor screen. onCreate reads
 * saved preferences, fills three lists indexed by core number (labels, frequency text, online
 * flags) and hands them to SwitchListAdapter. A background thread then rewrites the frequency list
 * every 500 ms and posts message 0x01, so the main-thread handler redraws the list. Every change
 * to the system goes through runRootCommand, which runs one su shell per call. Thermal file names
 * live in the "data" preferences under 1-based keys thermal1, thermal2 and so on, and thermalnum
 * holds their count.
 */
package com.valroto.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Cpu extends Activity {
	/**
	 * 1 while the thermal switch is checked and 0 otherwise; it is saved under "sw" so the state
	 * lasts between launches.
	 */
	public int switchState = 0;// 节流文件管理状态
	int thermalCount = 0;// 节流文件数量
	SwitchListAdapter cpuAdapter;// CPU列表adapter
	String governorPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";// CPU设置模式
	String thermalEnginePath = "/system/vendor/bin/thermal-engine";// thermal-engine文件路径
	String command = "";// shell命令
	String etcDir = "/system/etc/";
	/**
	 * Filled from index 0 by scanThermalFiles or loadPreferences; only the first thermalCount
	 * slots are read, and there are 99 slots in all.
	 */
	String[] thermalNames = new String[99];
	/**
	 * scanMaxCpu only ever raises this value and never lowers it.
	 */
	int maxCpuIndex = 0;// CPU最大编号
	/**
	 * Volatile so that the refresh thread's loop sees the false written by onDestroy on the main
	 * thread.
	 */
	volatile boolean running = true;// 是否刷新CPU频率
	/**
	 * These three lists share one index, the core number, and the adapter reads them directly, so
	 * any change shows after a notify.
	 */
	private List<String> cpuLabels = new ArrayList<>();
	private List<String> cpuFreqs = new ArrayList<>();
	private List<Boolean> cpuOnline = new ArrayList<>();
	String cpuDir = "/sys/devices/system/cpu";// CPU节点文件目录
	Switch cpuSwitch;
	ListView cpuListView;
	TextView modelText;
	
	
	// 主线程Handler：负责更新UI
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0x01 is the only code sent, and only the refresh thread sends it.
			if (msg.what == 0x01) {
				// 收到消息后更新所有CPU频率
				cpuAdapter.notifyDataSetChanged();
			}
		}
	};
	
	//初始化CPU列表
		private void initCpuList() {
			// The lists get maxCpuIndex + 1 entries; for example, directories cpu0 to cpu7 give 8
			// rows, CPU0 to CPU7.
			scanMaxCpu(cpuDir);
			for (int i = 0; i <= maxCpuIndex; i++) {
				String label = "CPU" + i;
				cpuLabels.add(label);
				String freqFile = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
				String freq = readFrequency(freqFile);
				cpuFreqs.add(freq);
				String onlineFile = "/sys/devices/system/cpu/cpu" + i + "/online";
				Boolean online = readOnlineFlag(onlineFile);
				cpuOnline.add(online);
			}
		}
		
		//刷新所有CPU频率
		private void refreshCpuFreqs() {
			// set() needs each index to exist already, so this relies on initCpuList having added
			// an entry for every core up to maxCpuIndex.
			scanMaxCpu(cpuDir);
			for (int i = 0; i <= maxCpuIndex; i++) {
				String freqFile = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
				String newFreq = readFrequency(freqFile);
				cpuFreqs.set(i, newFreq);
			}
		}

	//读取CPU模式（governor）
	public String readGovernor() {
		String data = "";
		String governor = "";
		File file = new File(governorPath);
		FileInputStream inputStream;
		InputStreamReader inputStreamReader;
		BufferedReader bufferReader;
		try {
			inputStream = new FileInputStream(file);
			inputStreamReader = new InputStreamReader(inputStream);
			bufferReader = new BufferedReader(inputStreamReader);
			// Only the last line is kept; if the file cannot be opened, the empty string is
			// returned.
			while ((data = bufferReader.readLine()) != null) {
				governor = data;
			}
			inputStream.close();
		} catch (IOException e) {
		}
		return governor;
	}
	
	//关闭指定CPU核心
		public void closeCpu(int cpuIndex) {
			// 执行shell初始化命令
			String command = "chattr -i /sys/devices/system/cpu/cpu"+cpuIndex+"/online\n"
			 + " chmod 777 /sys/devices/system/cpu/cpu"+cpuIndex+"/online\n"+
					"echo 0 > /sys/devices/system/cpu/cpu"+cpuIndex+"/online\n";
			// The click handler has already set the flag to false, so a failed shell run puts it
			// back to true and shows the error toast.
			if (!runRootCommand(command)) {
				Toast.makeText(Cpu.this, "错误03", Toast.LENGTH_SHORT).show();
				cpuOnline.set(cpuIndex, true);
				return;
			}
		}
	
		//获取CPU最大编号
		public void scanMaxCpu(String dirPath) {
			File dir = new File(dirPath);
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Only directories with 4-character names count, and their fourth character must
				// be a digit. For example, "cpu7" gives 7, while "cpufreq" is skipped by its
				// length. So indices run from 0 to 9.
				if (!(file.isFile()) && file.getName().length() == 4) {
					String str = file.getName().substring(3, 4);
					if (str.equals("1") || str.equals("2") || str.equals("3")
							|| str.equals("4") || str.equals("5") || str.equals("6")
							|| str.equals("7") || str.equals("8") || str.equals("9")
							|| str.equals("0")) {
						int num = Integer.parseInt(str);
						if (num > maxCpuIndex) {
							maxCpuIndex = num;
						}
					}
				}
			}
		}
		
		//读取CPU状态（online）
				public Boolean readOnlineFlag(String filePath) {
					String data = "";
					String flag = "";
					File file = new File(filePath);
					FileInputStream inputStream;
					InputStreamReader inputStreamReader;
					BufferedReader bufferReader;
					try {
						inputStream = new FileInputStream(file);
						inputStreamReader = new InputStreamReader(inputStream);
						bufferReader = new BufferedReader(inputStreamReader);
						while ((data = bufferReader.readLine()) != null) {
							flag = data;
						}
						inputStream.close();
					} catch (IOException e) {
					}
					// Only the exact text "1" means online; an unreadable or missing file leaves
					// "" and gives false.
					if(flag.equals("1")) return true;
					else return false;
				}
				
				// 开启CPU核心
				public void openCpu(int cpuIndex) {
					// 执行shell初始化命令
					String command = "chattr -i /sys/devices/system/cpu/cpu"+cpuIndex+"/online\n"
					 + " chmod 777 /sys/devices/system/cpu/cpu"+cpuIndex+"/online\n"+
							"echo 1 > /sys/devices/system/cpu/cpu"+cpuIndex+"/online\n";
					// Mirrors closeCpu: the handler set the flag to true beforehand, so a failure
					// sets it back to false.
					if (!runRootCommand(command)) {
						Toast.makeText(Cpu.this, "错误02", Toast.LENGTH_SHORT).show();
						cpuOnline.set(cpuIndex, false);
						return;
					}
				}
	
	public void loadPreferences() {
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		switchState = sp.getInt("sw", 0);
		thermalCount = sp.getInt("thermalnum", 0);
		// This runs before onCreate registers the switch listener, so restoring the checked state
		// does not trigger enableThermal or restoreThermal.
		if (switchState == 1) {
			cpuSwitch.setChecked(true);
		}
		else {
			cpuSwitch.setChecked(false);
		}
		// A count of 0 means no scan has been saved yet or nothing was found. The scan writes the
		// names and the count, and the count is then read back.
		if (thermalCount == 0) {
			scanThermalFiles(etcDir);
			thermalCount = sp.getInt("thermalnum", 0);
		}
		// The preference keys start at 1 and the array starts at 0, so thermal1 goes into slot 0.
		for (int i = 1; i <= thermalCount; i++) {
			thermalNames[i - 1] = sp.getString("thermal" + i, "");
		}
	}
	
	public void back(View view) {
		finish();
	}
	
	//读取频率
		public String readFrequency(String filePath) {
			String data = "";
			String freq = "";
			File file = new File(filePath);
			FileInputStream inputStream;
			InputStreamReader inputStreamReader;
			BufferedReader bufferReader;
			try {
				inputStream = new FileInputStream(file);
				inputStreamReader = new InputStreamReader(inputStream);
				bufferReader = new BufferedReader(inputStreamReader);
				while ((data = bufferReader.readLine()) != null) {
					freq = data;
				}
				inputStream.close();
			} catch (IOException e) {
			}
			// An empty reading means the file could not be read, which is shown as the core being
			// off.
			if (freq.length() == 0) {
				return "cpu已关闭";
			}
			else {
				// Drops the last three digits of the kHz value, so "1804800" becomes "频率：1804Mhz".
				return "频率：" + freq.substring(0, (freq.length() - 3)) + "Mhz";
			}
		}
	
	// 启用节流
	public void enableThermal() {
		//执行shell初始化命令
		command = "\\cp -f " + thermalEnginePath + " "
				+ thermalEnginePath + ".fox";
		// One copy command and one remove command per saved thermal file name.
		String[] shellCommands = new String[thermalCount];
		String[] removeCommands = new String[thermalCount];
		for (int i = 0; i <= thermalCount - 1; i++) {
			shellCommands[i] = "\\cp -f /system/etc/" + thermalNames[i]
					+ " /system/etc/" + thermalNames[i] + ".fox";
			removeCommands[i] = "rm /system/etc/" + thermalNames[i];
			// Each file is first copied to a .fox backup, and it is removed only if that copy
			// succeeded.
			if (!runRootCommand(shellCommands[i])) {
				Toast.makeText(Cpu.this, "错误05", Toast.LENGTH_SHORT)
						.show();
			} else if (!runRootCommand(removeCommands[i])) {
				Toast.makeText(Cpu.this, "错误07", Toast.LENGTH_SHORT)
						.show();
			}
		}
		// thermal-engine is backed up and then removed. If the backup fails, nothing is shown and
		// the file stays in place.
		if (runRootCommand(command)) {
			command = "rm " + thermalEnginePath;
			if (!runRootCommand(command)) {
				Toast.makeText(Cpu.this, "错误03", Toast.LENGTH_SHORT).show();
				return;
			}
			else {
				Toast.makeText(Cpu.this, "温控文件已删除并备份", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//模式设置
	public void cpumodel(View view) {
		Intent intent = new Intent(Cpu.this, Cpumodel.class);
		startActivity(intent);
	}

	// 恢复节流
	public void restoreThermal() {
		//执行shell初始化命令
		String[] shellCommands = new String[thermalCount];
		// Each .fox backup is copied back over its original. The results are ignored, and only the
		// thermal-engine restore decides whether a toast appears.
		for (int i = 0; i <= thermalCount - 1; i++) {
			shellCommands[i] = "\\cp -f " + "/system/etc/" + thermalNames[i]
					+ ".fox " + "/system/etc/" + thermalNames[i];
			runRootCommand(shellCommands[i]);
		}
		command = "\\cp -f " + thermalEnginePath + ".fox " + thermalEnginePath;
		if (runRootCommand(command)) {
			Toast.makeText(Cpu.this, "温控文件已恢复", Toast.LENGTH_SHORT).show();
		}
	}
	
	//扫描节流文件并保存文件名
			public void scanThermalFiles(String dirPath) {
				int offset = 0;
				File dir = new File(dirPath);
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Matches files with names longer than 7 characters that start with "thermal".
					// Names ending in ".fox" are left out, so backups are never listed as files to
					// back up again.
					if ((file.isFile()) && (file.getName().length() > 7)) {
						String prefix = file.getName().substring(0, 7);
						if (prefix.equals("thermal")) {
							String suffix = file.getName().substring(file.getName().length() - 4, file.getName().length());
							if (!suffix.equals(".fox")) {
								thermalNames[offset] = file.getName();
								offset++;
								SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
								Editor ed = sp.edit();
								// offset has already been incremented, so the first match is saved
								// as thermal1.
								ed.putString("thermal" + offset, file.getName());
								ed.commit();
							}
						}
					}
				}
				SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
				Editor ed = sp.edit();
				// The count is saved even when it is 0, which makes loadPreferences scan again on
				// the next launch.
				ed.putInt("thermalnum", offset);// 存储节流文件数量
				ed.commit();
			}
	
	public boolean runRootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// /system is remounted read-write before every command, because the thermal copies and
			// removals write there.
			String mountSystem = "mount -o rw,remount /system";
			os.writeBytes(mountSystem + "\n");
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			// This blocks the calling thread until su exits. A plain "exit" returns the status of
			// the last command, so true means the last line of the passed command succeeded.
			int exitValue = process.waitFor();
			if (exitValue == 0) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// 透明状态栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpu);
		cpuSwitch = findViewById(R.id.cpuSwitch1);
		modelText = findViewById(R.id.cpumodel);
		// 读取节流文件管理开关状态
		loadPreferences();
		initCpuList();
		cpuListView = findViewById(R.id.cpuListView1);
		// The adapter holds the same list objects, not copies, so later set() calls appear once it
		// is notified.
		cpuAdapter = new SwitchListAdapter(Cpu.this, cpuLabels, cpuOnline, cpuFreqs);
		cpuListView.setAdapter(cpuAdapter);
		cpuAdapter.notifyDataSetChanged();
		refreshCpuFreqs();// 更新CPU频率
		// A second adapter is built after the frequencies are refreshed, and it replaces the first
		// on the list view.
		cpuAdapter = new SwitchListAdapter(Cpu.this, cpuLabels, cpuOnline, cpuFreqs);
		cpuAdapter.notifyDataSetChanged();
		cpuListView.setAdapter(cpuAdapter);
		cpuAdapter.setListener(new SwitchListAdapter.OnSwitchClickListener() {
			@Override
			public void onSwitchClick(int position) {
				// The flag is flipped first. closeCpu and openCpu put it back if the shell fails,
				// so the toast appears only when the new state held.
				if (cpuOnline.get(position) == true) {
					cpuOnline.set(position, false);
					closeCpu(position);
					if(cpuOnline.get(position) == false) {
						Toast.makeText(Cpu.this, "close cpu" + position, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					cpuOnline.set(position, true);
					openCpu(position);
					if(cpuOnline.get(position) == true) {
						Toast.makeText(Cpu.this, "open cpu" + position, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		cpuSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The new switch state is saved after enableThermal or restoreThermal runs,
				// whether or not their commands succeeded.
				if (isChecked) {// 判断开关状态
					switchState = 1;
					enableThermal();
				} else {
					switchState = 0;
					restoreThermal();
				}
				SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
				Editor ed = sp.edit();
				ed.putInt("sw", switchState);
				ed.commit();
			}
		});
		
		// 启动子线程：定时刷新CPU频率
		Thread dataThread = new Thread() {
			@Override
			public void run() {
				// Runs until onDestroy clears running. It touches the UI only through uiHandler,
				// never directly.
				while (running) {
					refreshCpuFreqs();// 更新CPU频率
					// 通知主线程更新UI
					Message msg = new Message();
					msg.what = 0x01;
					uiHandler.sendMessage(msg);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		dataThread.start();
		// 每次打开时恢复节流文件
		// unless the saved switch says throttling was turned off, so the switch shows what holds.
		if (switchState == 0) {
			restoreThermal();
		}
	}
	
	protected void onDestroy() {
		// The refresh thread exits at its next loop check, at most one 500 ms sleep later.
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The governor is read again on each resume, so the label follows a change made on the
		// Cpumodel screen.
		modelText.setText("设置CPU工作模式：" + readGovernor());
		super.onResume();
	}
}
