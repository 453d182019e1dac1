/*
 * Handles status reports the device sends as JSON bytes. The report's currentStatus picks a
 * handler, the handler calls the matching IReportStatusListener callback, and the reply to the
 * device is a ReportResponse serialized to JSON bytes, or an empty array when there is nothing to
 * send. For app selection, parameter setting and command waiting, the listener runs on a new
 * thread behind a FutureTask after BftManager.extendTimeout(timeout), and the caller waits timeout
 * + 1 seconds for it. The static appSelectList carries app-list parts between calls, so a
 * multi-part list must arrive as consecutive calls numbered from 0.
 */
package com.tortebex.calderio.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.gl.utils.impl.Convert;
import app.bft.BftManager;
import com.tortebex.calderio.listener.IReportStatusListener;
import com.tortebex.calderio.model.AppSelectRequest;
import com.tortebex.calderio.model.AppSelectResponse;
import com.tortebex.calderio.model.CommonResponse;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.ProcessParamResponse;
import com.tortebex.calderio.model.ReportResponse;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.model.report.BaseReportedData;
import com.tortebex.calderio.model.report.BaseRunCmdModel;
import com.tortebex.calderio.model.report.EmvAidParam;
import com.tortebex.calderio.model.report.ICSParam;
import com.tortebex.calderio.model.report.ReportedData;
import com.tortebex.calderio.model.report.RunCmdListResponse;
import com.tortebex.calderio.util.tlv.TLVUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ReportStatusHandler {

    /**
     * Holds the AppSelectRequest parts of a multi-part app list across calls. It is passed to
     * onSelectApp by reference and keeps its contents after the selection until the next clear.
     */
    private static final List<Object> appSelectList = new ArrayList<>();

    public static byte[] dispatchReport(final IReportStatusListener listener, byte[] resData) {
        // Decoded with the platform default charset. currentStatus and jsonData are required,
        // because Gson's get returns null for a missing key and the call on it then throws.
        // prompts, currNum and totalNum are optional and default to "" and 0.
        String jsonStr = new String(resData);
        JsonParser jsonParser = new JsonParser();
        JsonObject repStatus = jsonParser.parse(jsonStr).getAsJsonObject();
        String currentStatus = repStatus.get("currentStatus").getAsString();
        String prompt = repStatus.get("prompts") == null ? "" : repStatus.get("prompts").getAsString();
        JsonObject jsonData = repStatus.get("jsonData").getAsJsonObject();
        int currNum = 0;
        if (repStatus.has("currNum")) {
            currNum = repStatus.get("currNum").getAsInt();
        }
        int totalNum = 0;
        if (repStatus.has("totalNum")) {
            totalNum = repStatus.get("totalNum").getAsInt();
        }
        switch (currentStatus) {
            case "enterPin":
                return handleCommonCmd(currentStatus, listener, prompt, jsonData);
            case "selectApp":
                final List<String> appLists = new ArrayList<>();
                final List<String> aidLists = new ArrayList<>();
                final int timeout = jsonData.get("timeout").getAsInt();
                // Taken when no parts are announced (totalNum 0 or less) or when currNum is
                // already at or past totalNum. In that case the whole list is in this one report
                // as appLabel and aid pairs.
                if (currNum >= totalNum || totalNum <= 0) {
                    // a single-part list replaces the parts of an earlier one
                    appSelectList.clear();
                    JsonArray jsonArray = jsonData.get("appList").getAsJsonArray();
                    CaldeRioLogger.debug("selectApp timeout:" + timeout);
                    CaldeRioLogger.debug("selectApp jsonArray:" + jsonArray);
                    if (jsonArray != null) {
                        for (JsonElement element : jsonArray) {
                            // Each array element must be an object with appLabel and aid, or the
                            // cast or get throws.
                            JsonObject jsonObject = (JsonObject) element;
                            appLists.add(jsonObject.get("appLabel").getAsString());
                            aidLists.add(jsonObject.get("aid").getAsString());
                        }
                    }
                    CaldeRioLogger.warn("callback onSelectApp,appLists.size()=" + appLists.size());
                } else {
                    // The app list arrives in parts; each part except the last is acknowledged with the next number
                    if (currNum == 0) {
                        // A sequence starting at currNum 0 drops the parts left from an earlier
                        // one; a first part with any other number is appended to them.
                        appSelectList.clear();
                    }
                    AppSelectRequest request = JsonUtils.fromJson(jsonData.get("appList"), AppSelectRequest.class);
                    CaldeRioLogger.warn("=====" + request.toString());
                    appSelectList.add(request);
                    // Example with totalNum 3: reports numbered 0 and 1 return acknowledgements 1
                    // and 2. Report 2 raises currNum to 3, so it falls through to the selection
                    // below with all three parts.
                    currNum++;
                    if (currNum < totalNum) {
                        ReportResponse<AppSelectResponse> reportRsp = new ReportResponse<>();
                        reportRsp.setCurrentNum(currNum);
                        reportRsp.setCurrentStatus("selectApp");
                        String rsp = JsonUtils.toJson(reportRsp);
                        CaldeRioLogger.debug("report Response:" + rsp);
                        return rsp.getBytes();
                    }
                }

                AppSelectResponse response = null;
                FutureTask<AppSelectResponse> futureTask = new FutureTask<>(new Callable<AppSelectResponse>() {
                    @Override
                    public AppSelectResponse call() {
                        AppSelectResponse selectRsp;
                        // appLists and aidLists are filled only on the single-part path. After a
                        // multi-part sequence both are empty, so the list of parts is passed
                        // instead. An empty single-part list also reaches that last call, with the
                        // just-cleared appSelectList.
                        if (!appLists.isEmpty() && !aidLists.isEmpty()) {
                            selectRsp = listener.onSelectApp(prompt, timeout, appLists, aidLists);
                        } else if (!aidLists.isEmpty()) {
                            selectRsp = listener.onSelectApp(prompt, timeout, null, aidLists);
                        } else {
                            selectRsp = listener.onSelectApp(prompt, timeout, appSelectList);
                        }
                        return selectRsp;
                    }
                });
                // The command's wait is extended before the selection, whichever form it takes.
                BftManager.extendTimeout(timeout);
                new Thread(futureTask).start();
                try {
                    // Waits one second longer than the listener's timeout. On timeout,
                    // interruption or a listener exception the error is logged and response stays
                    // null. The worker thread is not cancelled, so a late result is not used.
                    response = futureTask.get(timeout + 1, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    CaldeRioLogger.logException(e);
                }
                if (response != null) {
                    ReportResponse<AppSelectResponse> reportResponse = new ReportResponse<>();
                    reportResponse.setCurrentStatus(currentStatus);
                    reportResponse.setJsonData(response);
                    String rspJson = JsonUtils.toJson(reportResponse);
                    CaldeRioLogger.debug("report Response:" + rspJson);
                    CaldeRioLogger.warn("return report select app rsp");
                    return rspJson.getBytes();
                } else {
                    CaldeRioLogger.warn("return report select app byte 0");
                    return new byte[0];
                }
            case "setParamByClient":
                return handleSetParamCmd(listener, prompt, jsonData);
            case "waitCmd":
                return handleWaitCmd(listener, jsonData);
            case "searchMode":
                // searchMode and readCardStatus call the listener on this thread with no timeout,
                // then fall to the empty reply.
                int searchMode = jsonData.get("curSearchMode").getAsInt();
                listener.onReportSearchMode(prompt, searchMode);
                CaldeRioLogger.warn("callback onReportSearchMode");
                break;
            case "readCardStatus":
                int status = jsonData.get("status").getAsInt();
                int detectType = jsonData.get("detectType").getAsInt();
                listener.onReadCard(prompt, detectType, status);
                CaldeRioLogger.warn("callback onReadCard");
                break;
            // Unknown statuses are ignored and also get an empty reply.
            default:
                break;
        }
        CaldeRioLogger.warn("return report byte 0");
        return new byte[0];
    }

    /**
     * Decodes the configTlv and emvTlv hex strings into configuration and transaction TLV lists.
     * It hands both to onSetParamToPinPad on a worker thread and always replies, even after a
     * timeout or failure.
     */
    private static byte[] handleSetParamCmd(final IReportStatusListener listener,
                                            final String prompt, JsonObject jsonData) {
        String configTlvData = jsonData.get("configTlv").getAsString();
        String emvTlvData = jsonData.get("emvTlv").getAsString();
        final int timeout = jsonData.get("timeout").getAsInt();
        CaldeRioLogger.warn("configTlv:" + configTlvData + ",\n emvTlv:" + emvTlvData);
        final ArrayList<TLVDataObject> configTlvList = TLVUtils.unpackTLVs(DataModel.DataType.CONFIGURATION_DATA, Convert.strToBcd(configTlvData, Convert.EPaddingPosition.PADDING_RIGHT));
        final ArrayList<TLVDataObject> emvTlvList = TLVUtils.unpackTLVs(DataModel.DataType.TRANSACTION_DATA, Convert.strToBcd(emvTlvData, Convert.EPaddingPosition.PADDING_RIGHT));
        ArrayList<TLVDataObject> tlvResList = null;
        FutureTask<ArrayList<TLVDataObject>> futureTask = new FutureTask<>(new Callable<ArrayList<TLVDataObject>>() {
            @Override
            public ArrayList<TLVDataObject> call() {
                return listener.onSetParamToPinPad(prompt, configTlvList, emvTlvList, timeout);
            }
        });
        BftManager.extendTimeout(timeout);
        new Thread(futureTask).start();

        try {
            tlvResList = futureTask.get(timeout + 1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            CaldeRioLogger.logException(e);
        }
        ProcessParamResponse setParamRsp = new ProcessParamResponse();
        StringBuilder stringBuilder = new StringBuilder();
        // Every returned TLV, whatever its type, is packed and concatenated into the single
        // configTlv field. A null or empty result, including one left by a timed-out wait, sends
        // configTlv as an empty string.
        if (tlvResList != null && tlvResList.size() > 0) {
            for (TLVDataObject tlvObj : tlvResList) {
                String tlv = TLVUtils.packTLV(tlvObj);
                stringBuilder.append(tlv);
            }
            setParamRsp.setConfigTlv(stringBuilder.toString());
        } else {
            setParamRsp.setConfigTlv("");
        }
        ReportResponse<ProcessParamResponse> reportResponse = new ReportResponse<>();
        reportResponse.setCurrentStatus("setParamByClient");
        reportResponse.setJsonData(setParamRsp);
        String rspJson = JsonUtils.toJson(reportResponse);
        CaldeRioLogger.info("setParamRsp" + rspJson);
        return rspJson.getBytes();
    }

    /**
     * Collects the entries of statusList into BaseReportedData objects and passes them all in one
     * onRunCmd call. The commands it returns are sent back under the waitCmd status.
     */
    private static byte[] handleWaitCmd(final IReportStatusListener listener, JsonObject jsonData) {
        final int timeout = jsonData.get("timeout").getAsInt();
        JsonArray jsonArray = jsonData.get("statusList").getAsJsonArray();
        ArrayList<BaseRunCmdModel> runCmdList = null;
        if (jsonArray != null) {
            final ArrayList<BaseReportedData> reportedDatas = new ArrayList<>();
            for (JsonElement element : jsonArray) {
                JsonObject statusJson = (JsonObject) element;
                // configTlv, emvTlv and status are read before the switch, so every entry needs
                // all three even when its status is not handled.
                String configTlvData = statusJson.get("configTlv").getAsString();
                String emvTlvData = statusJson.get("emvTlv").getAsString();
                CaldeRioLogger.warn("configTlv:" + configTlvData + ",\n emvTlv:" + emvTlvData);
                final ArrayList<TLVDataObject> configTlvList = TLVUtils.unpackTLVs(DataModel.DataType.CONFIGURATION_DATA, Convert.strToBcd(configTlvData, Convert.EPaddingPosition.PADDING_RIGHT));
                final ArrayList<TLVDataObject> emvTlvList = TLVUtils.unpackTLVs(DataModel.DataType.TRANSACTION_DATA, Convert.strToBcd(emvTlvData, Convert.EPaddingPosition.PADDING_RIGHT));
                String subStatus = statusJson.get("status").getAsString();
                CaldeRioLogger.error("subStatus:" + subStatus);

                // Entries with any other status are skipped, so the listener receives only
                // setEmvAidParam, setICSParam and readCardOK entries, in list order.
                switch (subStatus) {
                    case "setEmvAidParam":
                        EmvAidParam emvAidParam = JsonUtils.fromJson(statusJson.get("emvAidParam"), EmvAidParam.class);
                        CaldeRioLogger.warn("=====" + emvAidParam.toString());
                        ReportedData<EmvAidParam> emvAidParamReportedData = new ReportedData<>();
                        emvAidParamReportedData.setParamBean(emvAidParam);
                        // The status given to the listener is spelled setEMVAidParam, not the
                        // setEmvAidParam received.
                        emvAidParamReportedData.setStatus("setEMVAidParam");
                        emvAidParamReportedData.setConfigTlvList(configTlvList);
                        emvAidParamReportedData.setEmvTlvList(emvTlvList);
                        reportedDatas.add(emvAidParamReportedData);
                        break;
                    case "setICSParam":
                        ICSParam icsParam = JsonUtils.fromJson(statusJson.get("icsParam"), ICSParam.class);
                        ReportedData<ICSParam> icsParamReportedData = new ReportedData<>();
                        icsParamReportedData.setParamBean(icsParam);
                        icsParamReportedData.setStatus("setICSParam");
                        icsParamReportedData.setConfigTlvList(configTlvList);
                        icsParamReportedData.setEmvTlvList(emvTlvList);
                        reportedDatas.add(icsParamReportedData);
                        break;
                    case "readCardOK":
                        // readCardOK carries only the two TLV lists, with no parameter object.
                        BaseReportedData baseReportedData = new BaseReportedData();
                        baseReportedData.setStatus("readCardOK");
                        baseReportedData.setConfigTlvList(configTlvList);
                        baseReportedData.setEmvTlvList(emvTlvList);
                        reportedDatas.add(baseReportedData);
                        break;
                    default:
                        break;
                }
            }
            FutureTask<ArrayList<BaseRunCmdModel>> futureTask = new FutureTask<>(new Callable<ArrayList<BaseRunCmdModel>>() {
                @Override
                public ArrayList<BaseRunCmdModel> call() {
                    return listener.onRunCmd(reportedDatas, timeout);
                }
            });
            BftManager.extendTimeout(timeout);
            new Thread(futureTask).start();

            try {
                // A timed-out or failed wait leaves runCmdList null, and the reply is still sent
                // with that null list.
                runCmdList = futureTask.get(timeout + 1, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                CaldeRioLogger.logException(e);
            }
        }
        RunCmdListResponse runCmdData = new RunCmdListResponse();
        runCmdData.setCmdList(runCmdList);
        if (runCmdList != null && runCmdList.size() > 0) {
            CaldeRioLogger.warn(" to pos, size:" + runCmdList.size());
            for (BaseRunCmdModel cmdModel : runCmdList) {
                CaldeRioLogger.warn(" to pos, cmd:" + cmdModel.getCmd() + ", class:" + cmdModel.getClass().getSimpleName());
            }
        }
        ReportResponse<RunCmdListResponse> reportRsp = new ReportResponse<>();
        reportRsp.setCurrentStatus("waitCmd");
        reportRsp.setJsonData(runCmdData);
        String rspJson = JsonUtils.toJson(reportRsp);
        CaldeRioLogger.info("runCmdData, to pos:" + rspJson);
        return rspJson.getBytes();
    }

    /**
     * Only enterPin is handled. It calls onEnterPin directly on the calling thread, with no worker
     * thread or timeout. pinLen defaults to 0 when absent, while pinStatus is required. Any other
     * status leaves commonData null, so the reply carries no data.
     */
    private static byte[] handleCommonCmd(String currentStatus, IReportStatusListener listener, String prompt, JsonObject jsonData) {
        CommonResponse commonData = null;
        int pinLen = 0;
        switch (currentStatus) {
            case "enterPin":
                pinLen = jsonData.get("pinLen") == null ? 0 : jsonData.get("pinLen").getAsInt();
                String pinStatus = jsonData.get("pinStatus").getAsString();
                commonData = listener.onEnterPin(prompt, pinLen, pinStatus);
                break;
            default:
                break;
        }
        ReportResponse<CommonResponse> reportRsp = new ReportResponse<>();
        reportRsp.setCurrentStatus(currentStatus);
        reportRsp.setJsonData(commonData);
        String repRspString = JsonUtils.toJson(reportRsp);
        CaldeRioLogger.debug("processCommonCmd  reportRspString:" + repRspString);
        return repRspString.getBytes();
    }
}
