/*
 * Lets a root user view and edit /system/build.prop. onCreate takes a one-time backup to
 * build.prop.fox when none exists, then reads the live file through su into the editor. save
 * writes the editor text to /sdcard and copies it into /system, while reback copies the backup
 * over the live file and shows it. Each root step opens a su shell, writes commands ending with
 * exit to its stdin, and judges success by the shell's exit status. After a successful write, a
 * dialog offers to reboot.
 */
package com.valroto.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valroto.tools.utils.DialogUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Build extends Activity {
	
	/**
	 * Overwrites /system/build.prop with /sdcard/build.prop in one root shell. The result comes
	 * from the shell's exit status: a failed copy exits with its own status, else it is chmod's.
	 */
	public boolean applyFromSdcard(String codePath){
		boolean allRight=true;
        try{
				Process process=null;
				DataOutputStream os=null;

				process=Runtime.getRuntime().exec("su");  
				os=new DataOutputStream(process.getOutputStream());
				// The /system partition has to be remounted read-write before anything can be
				// written into it.
				os.writeBytes("mount -o rw,remount /system"+"\n");
				os.writeBytes("\\cp -f /sdcard/build.prop /system/build.prop || exit"+"\n");
				os.writeBytes("chmod 644 /system/build.prop"+"\n");	
				os.writeBytes("exit\n");
				os.flush();
				os.close();

				// waitFor blocks until the shell ends and returns its exit status. Any exception,
				// such as su being absent, also yields false.
				if(process.waitFor()!=0){
                    allRight=false;
                }
        }catch(Exception ex){
            allRight=false;
        }
        return allRight;
	}

	/**
	 * Same shell steps as applyFromSdcard, but the source is the backup taken by backupBuildProp,
	 * so the copy fails and false is returned when no backup exists.
	 */
	public boolean restoreBackup(String codePath){
		boolean allRight=true;
        try{
			Process process=null;
			DataOutputStream os=null;

			process=Runtime.getRuntime().exec("su");  
			os=new DataOutputStream(process.getOutputStream());
			os.writeBytes("mount -o rw,remount /system"+"\n");
			os.writeBytes("\\cp -f /system/build.prop.fox /system/build.prop || exit"+"\n");
			os.writeBytes("chmod 644 /system/build.prop"+"\n");	
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			if(process.waitFor()!=0){
                allRight=false;
            }
        }catch(Exception ex){
            allRight=false;
        }
        return allRight;
	}

	public void back(View v){
		finish();
	}

	/**
	 * Copies the live file to build.prop.fox. With "|| exit", a failed copy ends the shell with
	 * cp's nonzero status, so a later successful chmod cannot mask it.
	 */
	public boolean backupBuildProp(String codePath){
		boolean allRight=true;
        try{
				Process process=null;
				DataOutputStream os=null;

				process=Runtime.getRuntime().exec("su");
				os=new DataOutputStream(process.getOutputStream());
				os.writeBytes("mount -o rw,remount /system"+"\n");
				os.writeBytes("cp /system/build.prop /system/build.prop.fox || exit"+"\n");
				os.writeBytes("chmod 644 /system/build.prop.fox"+"\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();

				if(process.waitFor()!=0){
                    allRight=false;
                }
        }catch(Exception ex){
            allRight=false;
        }
        return allRight;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.build);
		editText= findViewById(R.id.buildEditText1);

		// The backup is taken only when no file is found at backupPath, so later launches leave
		// the first backup in place.
		if(!new File(backupPath).exists()){
			Toast.makeText(this, backupBuildProp(getPackageCodePath())?"build.prop已备份":"缺少root权限或system分区未解锁", Toast.LENGTH_SHORT).show();
		}
		
		// Reads the live build.prop through the root shell and shows it in the editor.
		open(catCommand);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	EditText editText;
	String backupPath="system/build.prop.fox/";
	String output="";
	String catCommand="cat /system/build.prop\n";
	String catBackupCommand="cat /system/build.prop.fox\n";

	/**
	 * Writes command and then exit to a su shell and appends each output line to the output field,
	 * which is not cleared first. Every exception is swallowed, so on failure the editor shows
	 * whatever output already held, which is empty on the first call.
	 */
	public void open(String command){ 
            try{
                Process process=null;
                DataOutputStream os=null;
                DataInputStream is=null;
				try{
					process=Runtime.getRuntime().exec("su");  
					os=new DataOutputStream(process.getOutputStream());  
					is=new DataInputStream(process.getInputStream());  
					os.writeBytes(command);  
					os.writeBytes("exit\n");  
					os.flush();
					
					InputStreamReader isReader=new InputStreamReader(is,"UTF-8");
					BufferedReader bReader=new BufferedReader(isReader);
					String line = "";  
					// readLine returns null once the shell exits and closes its stdout, which the
					// trailing exit brings about.
					while ((line = bReader.readLine()) != null) {
						 output+=line+"\n";
					}
					bReader.close();
					isReader.close();
					process.waitFor();  
					
				}catch(Exception ex){
					
				}finally {  
					try {  
						if (os != null) {  
							os.close();  
						}
						if(is != null){
							is.close();
						}
						// Runs in finally, so the su process is destroyed whether or not reading
						// succeeded.
						process.destroy();  
					}catch (Exception ex) {  
		
					}
				}
			}catch(Exception ex){
	
			}
            editText.setText(output);
	}

	public void reback(View v){
		if(!restoreBackup(getPackageCodePath())){
			Toast.makeText(this, "错误！", Toast.LENGTH_SHORT).show();
		}else{
			String defaultBuildProp="";
			// Shows the backup's text rather than reading build.prop again, since after a
			// successful restore the two files have the same content. A read error leaves the
			// editor empty.
			File buildPropFile=new File("system/build.prop.fox");
            try {
                InputStream inputStream = new FileInputStream(buildPropFile);
                InputStreamReader isReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(isReader);
                String string = "";
                while ((string=reader.readLine()) != null) {
                    defaultBuildProp+=string+"\n";
                }
                inputStream.close();
            } catch (IOException ex) {

            }
			editText.setText(defaultBuildProp);
			Toast.makeText(this, "已恢复", Toast.LENGTH_SHORT).show();
			// Confirming the dialog passes reboot to Power.runRootCommand, because the restored
			// file takes effect only after a restart.
			DialogUtils.showConfirmDialog(this, "已修改，重启后生效", "是否立即重启？", "稍后重启", "立即重启", new DialogUtils.ItemAddCallback() {
                @Override
                public void onAdd() {
                    Power.runRootCommand(getPackageCodePath(), "reboot");
                }
            });
		}
	}

	/**
	 * The editor text must reach /sdcard before applyFromSdcard copies that file into /system. A
	 * write failure is logged and shown, and nothing is copied.
	 */
	public void save(View v){
		File path=new File("sdcard/build.prop/");
        FileOutputStream fileOutStream;
        try {
            fileOutStream=new FileOutputStream(path);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fileOutStream.write(editText.getText().toString().getBytes());
            fileOutStream.close();
        }catch (IOException e) {
            Log.d(ContentValues.TAG,"save: "+e.getMessage());
            Toast.makeText(this, "错误！", Toast.LENGTH_SHORT).show();
            return;
        }

		// Reached only after the sdcard write succeeded, since the catch block returns.
		if(applyFromSdcard(getPackageCodePath())){
			DialogUtils.showConfirmDialog(this, "已修改，重启后生效", "是否立即重启？", "稍后重启", "立即重启", new DialogUtils.ItemAddCallback() {
                @Override
                public void onAdd() {
                    Power.runRootCommand(getPackageCodePath(), "reboot");
                }
            });
		}else{
            Toast.makeText(this, "缺少root权限或system分区未解锁", Toast.LENGTH_SHORT).show();
        }
	}
	
}
