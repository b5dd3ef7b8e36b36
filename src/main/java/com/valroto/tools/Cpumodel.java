/*
 * Lists the governors that cpu0 reports as available and applies the one the user taps. onCreate
 * fills governorNames through loadGovernors and copies each name into a map under "name" for the
 * SimpleAdapter. The click handler builds an echo command for the tapped row and runs it as root
 * through setGovernor. On success the activity finishes, and on failure it stays open with an
 * error toast.
 */
package com.valroto.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.valroto.tools.utils.DialogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class Cpumodel extends Activity {
	ListView governorList;
	ArrayList<HashMap<String, Object>> governorData;
	SimpleAdapter governorAdapter;
	String governorPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";
	/**
	 * Null until loadGovernors runs; the clicked row position indexes this array directly.
	 */
	String[] governorNames = null;
	
	public void loadGovernors() {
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
			while ((data = bufferReader.readLine()) != null) {
				// Keeps the last line plus a trailing space. split drops trailing empty strings,
				// so "a b " gives [a, b]. An unreadable file gives no entry.
				governor = data + " ";
			}
			inputStream.close();
		} catch (IOException e) {
		}
		governorNames = governor.length() == 0 ? new String[0] : governor.split(" ");
	}

	/**
	 * The passed command must end with its own newline, because only the chmod line and "exit" get
	 * one added here.
	 */
	public boolean setGovernor(String command) {
		// 执行shell初始化命令
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			// The governor file is made writable before the echo so that the redirect into it can
			// succeed.
			String chmodGovernor = "chmod 777 /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"
					+ "\n";
			os.writeBytes(chmodGovernor);
			os.writeBytes(command);
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			// Returns true only when the su shell exits with 0; any exception gives false.
			int exitValue = process.waitFor();
			if (exitValue == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Shows fixed help text; it may describe governors that the device does not list.
	 */
	public void explain(View view) {
		DialogUtils.showOneButtonDialog(Cpumodel.this, "说明",
				"ondemand（按需响应模式）：系统默认的超频模式，在最大最小频率之间自动调整\n"
				+ "interactive（交流循环模式）：只要手机运行频率直接上最高值，然后CPU负荷慢慢降低（系统响应最快，耗电多一些）\n"
				+ "conservative（保守模式）：随着CPU负荷加大，逐步提升频率到最高，然后降至最低（系统响应快，耗电比interactive模式省电）\n"
				+ "smartass（聪明模式）：是interactive和conservative模式的升级，cpu不会降到最低，响应快，待机应该会耗电\n"
				+ "performance（高性能模式）：高性能模式，按你设定范围的最好频率运行(机器最流畅,耗电也最大)\n"
				+ "userspace（用户隔离模式）：当控制器处于非工作状态时控制cpu速度的一种方法，建议最好不使用该选项\n"
				+ "powersave（省电模式）：按设定最小频率低负荷运行，省电但系统响应速度慢\n"
				+ "lagthree(不受延迟模式）：一种CPU调节策略，倾向于节省电量。",
				"了解");
	}

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// 透明状态栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpumodel);
		governorList = findViewById(R.id.cpumodelListView);
		governorData = new ArrayList<HashMap<String, Object>>();
		governorAdapter = new SimpleAdapter(
				Cpumodel.this,
				governorData,
				R.layout.cpumodel_layout,
				new String[] { "name" },
				new int[] { R.id.cpumodellayoutTextView1 });
		// The adapter is attached before the data is loaded. The notify after the loop makes the
		// rows appear.
		governorList.setAdapter(governorAdapter);
		loadGovernors();
		for (int i = 0; i < governorNames.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", governorNames[i]);
			governorData.add(item);
		}
		governorAdapter.notifyDataSetChanged();

		governorList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows were added in the same order as governorNames, so the position picks the
				// matching name. For example, tapping row 2 writes governorNames[2] to cpu0's
				// scaling_governor.
				String command = "echo " + governorNames[position]
						+ " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n";
				// On failure the screen stays open with a toast, and on success it closes.
				if (!setGovernor(command)) {
					Toast.makeText(Cpumodel.this, "错误09", Toast.LENGTH_SHORT)
							.show();
				} else {
					finish();
				}
			}
		});
	}

}
