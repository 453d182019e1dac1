package com.tortebex.calderio.listener;

import com.tortebex.calderio.model.AppSelectResponse;
import com.tortebex.calderio.model.CommonResponse;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.model.report.BaseReportedData;
import com.tortebex.calderio.model.report.BaseRunCmdModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the transaction reports the terminal sends, decoded; the methods that return a value
 * answer the terminal.
 */
public interface IReportStatusListener {

    /**
     * A single-part application list.
     *
     * @param appLabels the labels, or null
     * @param aids      the AIDs
     */
    AppSelectResponse onSelectApp(String prompt, int timeout, List<String> appLabels, List<String> aids);

    /**
     * An application list that came in parts, one {@link com.tortebex.calderio.model.AppSelectRequest} a part.
     */
    AppSelectResponse onSelectApp(String prompt, int timeout, List<Object> appSelectRequests);

    ArrayList<TLVDataObject> onSetParamToPinPad(String prompt, ArrayList<TLVDataObject> configTlvList,
                                                ArrayList<TLVDataObject> emvTlvList, int timeout);

    ArrayList<BaseRunCmdModel> onRunCmd(ArrayList<BaseReportedData> reportedDataList, int timeout);

    void onReportSearchMode(String prompt, int searchMode);

    void onReadCard(String prompt, int detectType, int status);

    CommonResponse onEnterPin(String prompt, int pinLen, String pinStatus);
}
