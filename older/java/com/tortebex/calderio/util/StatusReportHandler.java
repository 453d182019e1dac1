/*
 * Parses a JSON status report, reads its "currentStatus", "prompts" and "jsonData" fields, and
 * passes the report to the matching IReportStatusListener callback. The searchMode, readCardStatus
 * and enterPin statuses only notify the listener and return an empty byte array. For selectApp,
 * setParamByClient and waitCmd, the code sets the CommTransport timeout and runs the listener on a
 * new thread through a FutureTask. It waits at most the payload timeout plus one second, then
 * turns the listener's answer into a ReportResponse JSON whose currentStatus repeats the request.
 * Unknown statuses also give an empty array.
 */
package com.tortebex.calderio.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.gl.utils.impl.Convert;
import com.pax.gl.utils.impl.Convert.EPaddingPosition;
import com.tortebex.calderio.comm.CommTransport;
import com.tortebex.calderio.listener.IReportStatusListener;
import com.tortebex.calderio.model.AppSelectResponse;
import com.tortebex.calderio.model.DataModel.DataType;
import com.tortebex.calderio.model.ProcessParamResponse;
import com.tortebex.calderio.model.ReportResponse;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.model.TLVObject;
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

public class StatusReportHandler {
    public static byte[] dispatchReport(IReportStatusListener listener, byte[] data) {
        // The bytes are decoded with the platform default charset, and the reply bytes at the end
        // of each branch are encoded the same way.
        String reportStr = new String(data);
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(reportStr).getAsJsonObject();

        // JsonObject.get returns null for a missing key, so a report without currentStatus or
        // jsonData fails here with a NullPointerException; prompts is the only optional top-level
        // field and defaults to an empty string.
        String curStatus = object.get("currentStatus").getAsString();
        String prompts = object.get("prompts") != null ? object.get("prompts").getAsString() : "";

        JsonObject payloadObject = object.get("jsonData").getAsJsonObject();

        CaldeRioLogger.warn("curStatus " + curStatus);

        switch (curStatus) {
            case "searchMode":
                listener.onReportSearchMode(prompts, payloadObject.get("curSearchMode").getAsInt());
                CaldeRioLogger.warn("callback onReportSearchMode");
                break;
            case "readCardStatus":
                final int status = payloadObject.get("status").getAsInt();
                final int detectType = payloadObject.get("detectType").getAsInt();
                // The arguments are passed as detectType then status, which is the reverse of the
                // order in which they are read.
                listener.onReadCard(prompts,detectType,status);
                CaldeRioLogger.warn("callback onReadCard");
                break;
            case "selectApp":
                final int timeout = payloadObject.get("timeout").getAsInt();
                final JsonArray jsonArray = payloadObject.get("appList").getAsJsonArray();
                CaldeRioLogger.debug("selectApp timeout:" + timeout);
                CaldeRioLogger.debug("selectApp jsonArray:" + jsonArray);
                final List<String> appLists = new ArrayList<>();
                if(jsonArray != null){
                    // Each element is cast to JsonObject and only its appLabel is kept, so
                    // positions in appLists match positions in the incoming appList.
                    for(JsonElement element : jsonArray) {
                        JsonObject it = (JsonObject) element;
                        appLists.add(it.get("appLabel").getAsString());
                    }
                }
                CaldeRioLogger.warn( "callback onSelectApp,appLists.size()="+appLists.size());
                FutureTask<AppSelectResponse> futureTask = new FutureTask<>(new Callable<AppSelectResponse>() {
                    @Override
                    public AppSelectResponse call() {
                        AppSelectResponse response;
                        // An empty label list reaches the listener as null, not as an empty list.
                        if(!appLists.isEmpty()){
                            response = listener.onSelectApp(prompts, timeout, appLists);
                        } else {
                            response = listener.onSelectApp(prompts, timeout, null);
                        }
                        return response;
                    }
                });
                // The transport timeout is set before the callback starts, whether apps are offered or not.
                CommTransport.setTimeout(timeout);
                new Thread(futureTask).start();
                AppSelectResponse appSelectResponse = null;
                try {
                    // The timeout is taken as seconds, and one second is added as a margin over
                    // the listener's own limit; for example, a timeout of 30 waits at most 31
                    // seconds. If the wait times out, is interrupted or the callback throws, the
                    // exception is logged and appSelectResponse stays null.
                    appSelectResponse = futureTask.get(timeout + 1, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    CaldeRioLogger.logException(e);
                }

                // A null result covers both a failed wait and a listener that returned null;
                // together with a "NO_APP" status, it means an empty reply and no JSON.
                if(appSelectResponse == null || "NO_APP".equals(appSelectResponse.getStatus())){
                    CaldeRioLogger.warn( "return report select app byte 0");
                    return new byte[0];
                }
                // The selection is wrapped with currentStatus "selectApp" so the reply names the
                // request it answers.
                ReportResponse<AppSelectResponse> reportResponse = new ReportResponse<>();
                reportResponse.setCurrentStatus("selectApp");
                reportResponse.setJsonData(appSelectResponse);

                String reportRspStr = JsonUtils.toJson(reportResponse);
                CaldeRioLogger.debug("report Response:" + reportRspStr);
                CaldeRioLogger.warn( "return report select app rsp");
                return reportRspStr.getBytes();

            case "enterPin":
                // pinLen is optional and defaults to 0, while pinStatus must be present.
                int pinLen = payloadObject.get("pinLen") != null ? payloadObject.get("pinLen").getAsInt() : 0;
                listener.onEnterPin(prompts, pinLen, payloadObject.get("pinStatus").getAsString());
                break;
            case "setParamByClient":
                // setParamByClient and waitCmd return their built replies directly and skip the
                // empty-array fallback below.
                return buildSetParamResponse(listener, prompts, payloadObject);
            case "waitCmd":
                return buildRunCmdResponse(listener, payloadObject);
            default:
                break;
        }
        CaldeRioLogger.warn("return report byte 0");
        return new byte[0];
    }


    /**
     * 在子线程中回调监听器，并限时等待结果
     */
    private static byte[] buildSetParamResponse(IReportStatusListener listener, final String prompts, final JsonObject payloadObject) {
        // configTlv and emvTlv are required strings; they are converted to bytes with right
        // padding and unpacked into lists tagged CONFIGURATION_DATA and TRANSACTION_DATA, so the
        // listener can tell the two sources apart.
        final String configTlv = payloadObject.get("configTlv").getAsString();
        final String emvTlv = payloadObject.get("emvTlv").getAsString();
        final int timeout = payloadObject.get("timeout").getAsInt();
        CaldeRioLogger.warn("configTlv:" + configTlv + ",\n emvTlv:" + emvTlv);
        final ArrayList<TLVDataObject> configList = TLVUtils.unpackTLVs(DataType.CONFIGURATION_DATA, Convert.strToBcd(configTlv, EPaddingPosition.PADDING_RIGHT));
        final ArrayList<TLVDataObject> emvList = TLVUtils.unpackTLVs(DataType.TRANSACTION_DATA, Convert.strToBcd(emvTlv, EPaddingPosition.PADDING_RIGHT));
        FutureTask<ArrayList<TLVDataObject>> futureTask = new FutureTask<>(new Callable<ArrayList<TLVDataObject>>() {
            @Override
            public ArrayList<TLVDataObject> call() {
                return listener.onSetParamToPinPad(prompts, configList, emvList, timeout);
            }
        });
        // As for selectApp, the transport timeout is set before the callback starts.
        CommTransport.setTimeout(timeout);
        new Thread(futureTask).start();
        ArrayList<TLVDataObject> setParamTlvData = null;
        try {
            // The limit is timeout plus one second; on timeout, interruption or a callback
            // exception, setParamTlvData stays null and the reply falls back to empty TLV strings.
            setParamTlvData = futureTask.get(timeout + 1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            CaldeRioLogger.logException(e);
        }

        ProcessParamResponse processParamData = new ProcessParamResponse();
        StringBuilder configData = new StringBuilder("");
        StringBuilder emvData = new StringBuilder("");
        // Items are sorted back into the two strings. A TLVObject goes by its own data type, and
        // one with any other type is dropped. Any other TLVDataObject goes to configTlv. For
        // example, [config A, transaction B, plain C] gives configTlv = pack(A)+pack(C) and emvTlv
        // = pack(B).
        if (setParamTlvData != null && setParamTlvData.size() > 0) {
            for (int i = 0; i < setParamTlvData.size(); i++) {
                // TLVObject is tested before the general TLVDataObject branch so that objects
                // carrying a data type are sorted by it.
                if (setParamTlvData.get(i) instanceof TLVObject) {
                    if (DataType.CONFIGURATION_DATA == ((TLVObject) setParamTlvData.get(i)).getDataType()) {
                        configData.append(TLVUtils.packTLV(setParamTlvData.get(i)));
                    } else if (DataType.TRANSACTION_DATA == ((TLVObject) setParamTlvData.get(i)).getDataType()) {
                        emvData.append(TLVUtils.packTLV(setParamTlvData.get(i)));
                    }
                } else if (setParamTlvData.get(i) instanceof TLVDataObject) {
                    configData.append(TLVUtils.packTLV(setParamTlvData.get(i)));
                }
            }
            processParamData.setConfigTlv(configData.toString());
            processParamData.setEmvTlv(emvData.toString());
        } else {
            // A null or empty result still produces a full reply, with both TLV fields set to
            // empty strings instead of left unset.
            processParamData.setConfigTlv("");
            processParamData.setEmvTlv("");
        }

        ReportResponse<ProcessParamResponse> reportResponse = new ReportResponse<>();
        reportResponse.setCurrentStatus("setParamByClient");
        reportResponse.setJsonData(processParamData);
        String toPosStr = JsonUtils.toJson(reportResponse);
        CaldeRioLogger.info("setParamRsp" + toPosStr);
        return toPosStr.getBytes();
    }

    /**
     * Turns each statusList item into a reported-data entry, asks the listener for the commands to
     * run, and always returns a "waitCmd" JSON reply, even when no commands come back.
     */
    private static byte[] buildRunCmdResponse(IReportStatusListener listener, JsonObject payloadObject) {
        final int timeout = payloadObject.get("timeout").getAsInt();
        final JsonArray jsonArray = payloadObject.get("statusList").getAsJsonArray();
        ArrayList<BaseRunCmdModel> tempRunCmdList = null;
        if (jsonArray != null) {
            final ArrayList<BaseReportedData> reportedDataList = new ArrayList<>();
            for (JsonElement element : jsonArray) {
                final JsonObject statusItemObject = (JsonObject) element;
                // Every item must carry configTlv, emvTlv and status strings; both TLV strings are
                // unpacked before the status is checked, even for statuses that are later ignored.
                String configTlv = statusItemObject.get("configTlv").getAsString();
                String emvTlv = statusItemObject.get("emvTlv").getAsString();
                CaldeRioLogger.warn("configTlv:" + configTlv + ",\n emvTlv:" + emvTlv);
                final ArrayList<TLVDataObject> configDataList = TLVUtils.unpackTLVs(DataType.CONFIGURATION_DATA, Convert.strToBcd(configTlv, EPaddingPosition.PADDING_RIGHT));
                final ArrayList<TLVDataObject> emvDataList = TLVUtils.unpackTLVs(DataType.TRANSACTION_DATA, Convert.strToBcd(emvTlv, EPaddingPosition.PADDING_RIGHT));

                String status = statusItemObject.get("status").getAsString();
                CaldeRioLogger.error("subStatus:" + status);
                // Only setEmvAidParam, setICSParam and readCardOK produce entries; other
                // sub-statuses are skipped, so the listener sees the recognized items in their
                // original order.
                switch (status) {
                    case "setEmvAidParam":
                        // The bean is read from the item's "emvAidParam" object; the outgoing
                        // status is written as "setEMVAidParam", which differs in case from the
                        // incoming one.
                        EmvAidParam param = (EmvAidParam) JsonUtils.fromJson(statusItemObject.get("emvAidParam"), EmvAidParam.class);
                        CaldeRioLogger.warn("=====" + param.toString());
                        ReportedData<EmvAidParam> reportedData = new ReportedData<>();
                        reportedData.setParamBean(param);
                        reportedData.setStatus("setEMVAidParam");
                        reportedData.setConfigTlvList(configDataList);
                        reportedData.setEmvTlvList(emvDataList);
                        reportedDataList.add(reportedData);
                        break;
                    case "setICSParam":
                        // The ICS bean is read from the key "iCSParam", with a lowercase leading
                        // i.
                        ICSParam icsParam = (ICSParam) JsonUtils.fromJson(statusItemObject.get("iCSParam"), ICSParam.class);
                        ReportedData<ICSParam> reportedData1 = new ReportedData<>();
                        reportedData1.setParamBean(icsParam);
                        reportedData1.setStatus("setICSParam");
                        reportedData1.setConfigTlvList(configDataList);
                        reportedData1.setEmvTlvList(emvDataList);
                        reportedDataList.add(reportedData1);
                        break;
                    case "readCardOK":
                        // readCardOK carries no parameter bean, only the two TLV lists.
                        BaseReportedData readCardStatus = new BaseReportedData();
                        readCardStatus.setStatus("readCardOK");
                        readCardStatus.setConfigTlvList(configDataList);
                        readCardStatus.setEmvTlvList(emvDataList);
                        reportedDataList.add(readCardStatus);
                        break;
                    default:
                        break;
                }
            }
            FutureTask<ArrayList<BaseRunCmdModel>> futureTask = new FutureTask<>(new Callable<ArrayList<BaseRunCmdModel>>() {
                @Override
                public ArrayList<BaseRunCmdModel> call() {
                    return listener.onRunCmd(reportedDataList, timeout);
                }
            });
            // The transport timeout is set before the callback thread starts, as in the other two
            // listener branches.
            CommTransport.setTimeout(timeout);
            new Thread(futureTask).start();
            try {
                // On timeout, interruption or a callback exception, tempRunCmdList stays null and
                // a null command list is sent.
                tempRunCmdList = futureTask.get(timeout + 1, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                CaldeRioLogger.logException(e);
            }
        }
        RunCmdListResponse responseData = new RunCmdListResponse();
        // The list is set as returned, so a null or empty result still goes out under
        // currentStatus "waitCmd" rather than as an empty byte array.
        responseData.setCmdList(tempRunCmdList);

        // This block only logs each command and its concrete class and does not change the reply.
        if (tempRunCmdList != null && tempRunCmdList.size() > 0) {
            CaldeRioLogger.warn(" to pos, size:" + tempRunCmdList.size());
            for (BaseRunCmdModel runCmdModel : tempRunCmdList) {
                CaldeRioLogger.warn(" to pos, cmd:" + runCmdModel.getCmd() + ", class:" + runCmdModel.getClass().getSimpleName());
            }
        }

        ReportResponse<RunCmdListResponse> reportResponse = new ReportResponse<>();
        reportResponse.setCurrentStatus("waitCmd");
        reportResponse.setJsonData(responseData);
        String toPosStr = JsonUtils.toJson(reportResponse);
        CaldeRioLogger.info("runCmdData, to pos:" + toPosStr);
        return toPosStr.getBytes();
    }

}
