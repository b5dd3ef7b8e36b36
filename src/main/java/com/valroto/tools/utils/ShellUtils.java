/*
 * Runs shell commands through a root shell started with su, writing the command and then an exit
 * line to its standard input. The three methods differ in what they report: runAsRoot returns
 * whether the shell exited with status 0, runAsRootForOutput returns all standard output or the
 * string "error", and runAsRootReadLines returns the output lines joined by newlines whatever the
 * exit status. Each call blocks the calling thread while the shell runs.
 */
package com.valroto.tools.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtils {
    public static boolean runAsRoot(String command) {
        try {
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream dataOutputStream = new DataOutputStream(su.getOutputStream());
            // The command is followed by exit and the stream is then closed, so the shell ends
            // after the command instead of waiting for more input.
            dataOutputStream.writeBytes(command + "\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            dataOutputStream.close();
            // Only a zero exit status counts, and the process and its pipes are released after.
            boolean success = su.waitFor() == 0;
            su.destroy();
            return success;
        } catch (Exception e) {
            // A failure to start su or an interrupted wait yields false.
            return false;
        }
    }

    public static String runAsRootForOutput(String command) {
        try {
            Process su = Runtime.getRuntime().exec("su");
            DataOutputStream dataOutputStream = new DataOutputStream(su.getOutputStream());
            // Only standard output is read, so error output goes to /dev/null instead of filling
            // an unread pipe and stalling the shell.
            dataOutputStream.writeBytes("exec 2>/dev/null\n");
            dataOutputStream.writeBytes(command + "\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            dataOutputStream.close();
            //读取命令结果
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(su.getInputStream()));
            StringBuffer result = new StringBuffer();
            char[] buff = new char[1024];
            int length = 0;
            // read returns -1 at end of stream, which ends the loop once the shell closes its
            // output; chunks are appended unchanged, so line breaks are kept.
            while ((length = bufferedReader.read(buff)) > 0) {
                result.append(buff, 0, length);
            }
            bufferedReader.close();
            String r = result.toString();
            // The exit status is checked only after all output has been read; a nonzero status
            // discards the output and returns "error".
            int exitCode = su.waitFor();
            if (exitCode == 0)
                return r;
            else
                return "error";
        } catch (Exception e) {
            return "error";
        }
    }

    public static String runAsRootReadLines(String command) {
        String result = "";
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            dataInputStream = new DataInputStream(process.getInputStream());
            // The stream is only flushed here and closed later in finally; the exit line written
            // to it is what ends the shell and the read loop.
            dataOutputStream.writeBytes(command + "\n");
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            InputStreamReader inputStreamReader = new InputStreamReader(dataInputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            String separator = "";
            // separator is empty only for the first line, so output lines x and y give x, a
            // newline, then y, with no trailing newline, and no output gives an empty string.
            while ((line = bufferedReader.readLine()) != null) {
                result = result + separator + line;
                separator = "\n";
            }
            bufferedReader.close();
            inputStreamReader.close();
        } catch (Exception e) {
            // On a failure, the lines read so far are returned; the finally block still runs first
            // and closes the streams and destroys the process.
            return result;
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                process.destroy();
            } catch (Exception e) {
            }
        }
        return result;
    }


}
