package com.tortebex.calderio.model.report;

import java.util.ArrayList;

/**
 * The answer to waitCmd: the commands to run.
 */
public class RunCmdListResponse {

    private ArrayList<BaseRunCmdModel> cmdList;

    public void setCmdList(ArrayList<BaseRunCmdModel> cmdList) {
        this.cmdList = cmdList;
    }
}
