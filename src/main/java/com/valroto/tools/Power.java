package com.valroto.tools;

import java.io.DataOutputStream;

public class Power {
    /**
     * Runs the command in a root shell. True only when su exits with 0, which after a bare exit is
     * the status of the command.
     */
    public static boolean runRootCommand(String codePath, String command) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
