package com.tortebex.calderio.model.report;

/**
 * A command the app asks the terminal to run, in answer to waitCmd.
 */
public class BaseRunCmdModel {

    private final String cmd;

    public BaseRunCmdModel(String cmd) {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }
}
