package com.valroto.tools;

import com.valroto.tools.utils.ShellUtils;

public class Power {
    /**
     * Runs the command in a root shell. True only when su exits with 0, which after a bare exit is
     * the status of the command.
     */
    public static boolean runRootCommand(String codePath, String command) {
        return ShellUtils.runAsRoot(command);
    }
}
