/*
 * Holds one waitCmd status string and two separate TLV lists, one for configuration items and one
 * for EMV items. ReportedData extends it with a typed parameter object.
 */
package com.tortebex.calderio.model.report;

import com.tortebex.calderio.model.TLVDataObject;

import java.util.ArrayList;

/**
 * One status of a waitCmd report, with its configuration and EMV TLVs.
 */
public class BaseReportedData {

    private String status;
    /**
     * Both lists stay null until they are set, and they are stored by reference rather than
     * copied.
     */
    private ArrayList<TLVDataObject> configTlvList;
    private ArrayList<TLVDataObject> emvTlvList;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<TLVDataObject> getConfigTlvList() {
        return configTlvList;
    }

    public void setConfigTlvList(ArrayList<TLVDataObject> configTlvList) {
        this.configTlvList = configTlvList;
    }

    public ArrayList<TLVDataObject> getEmvTlvList() {
        return emvTlvList;
    }

    public void setEmvTlvList(ArrayList<TLVDataObject> emvTlvList) {
        this.emvTlvList = emvTlvList;
    }
}
