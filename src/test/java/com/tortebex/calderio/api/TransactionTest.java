package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.listener.IReportStatusListener;
import com.tortebex.calderio.model.AppSelectRequest;
import com.tortebex.calderio.model.AppSelectResponse;
import com.tortebex.calderio.model.CommonResponse;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.model.report.BaseReportedData;
import com.tortebex.calderio.model.report.BaseRunCmdModel;
import com.tortebex.calderio.standin.Card;
import com.tortebex.calderio.standin.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest extends TerminalTestBase {

    /** Records each report and answers as a cardholder would. */
    static class Cardholder implements IReportStatusListener {
        /**
         * Records one line per callback in order, in a synchronized list because startThenCancel
         * reads it from another thread while the transaction runs.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        /**
         * The command given back on every run-command report, so a test can stop the transaction
         * by setting it to cancel.
         */
        String cmd = "continue";

        @Override
        public AppSelectResponse onSelectApp(String prompt, int timeout, List<String> appLabels, List<String> aids) {
            seen.add("selectApp " + appLabels + " " + aids);
            // Chooses the last AID offered, which the tests check through tag 4F.
            return new AppSelectResponse(aids.get(aids.size() - 1));
        }

        @Override
        public AppSelectResponse onSelectApp(String prompt, int timeout, List<Object> parts) {
            seen.add("selectApp parts " + parts.size());
            // The first part is cast to AppSelectRequest, so this works only if the list of parts
            // starts with such a request.
            return new AppSelectResponse(((AppSelectRequest) parts.get(0)).getAid());
        }

        @Override
        public ArrayList<TLVDataObject> onSetParamToPinPad(String prompt, ArrayList<TLVDataObject> configTlvList,
                                                           ArrayList<TLVDataObject> emvTlvList, int timeout) {
            seen.add("setParam " + configTlvList.size());
            ArrayList<TLVDataObject> result = new ArrayList<>();
            // Returns tag 01 50 with value ONLINE. A later getData on configuration data must give
            // back that value.
            result.add(new TLVDataObject(new byte[]{0x01, 0x50}, "ONLINE".getBytes()));
            return result;
        }

        @Override
        public ArrayList<BaseRunCmdModel> onRunCmd(ArrayList<BaseReportedData> reportedDataList, int timeout) {
            // Records the status of the newest report only.
            seen.add("runCmd " + reportedDataList.get(reportedDataList.size() - 1).getStatus());
            ArrayList<BaseRunCmdModel> cmds = new ArrayList<>();
            cmds.add(new BaseRunCmdModel(cmd));
            return cmds;
        }

        @Override
        public void onReportSearchMode(String prompt, int searchMode) {
            seen.add("searchMode");
        }

        @Override
        public void onReadCard(String prompt, int detectType, int status) {
            seen.add("readCard");
        }

        @Override
        public CommonResponse onEnterPin(String prompt, int pinLen, String pinStatus) {
            seen.add("pin " + pinLen);
            return new CommonResponse("ok");
        }
    }

    @Test
    public void transactionRunsThroughTheReports() {
        Card card = card();
        card.apps.put("VISA DEBIT", "A0000000032010");
        terminal.setCard(card);
        connect();
        Cardholder cardholder = new Cardholder();
        manager.registerReportStatusListener(cardholder);

        // The card holds VISA CREDIT and the added VISA DEBIT. The listener picks the last, so tag
        // 4F must hold A0000000032010.
        assertEquals(0, manager.startTransaction());

        // onEnterPin runs four times with the PIN length going from 1 to 4. The parameter callback
        // gets 10 configuration tags, and the run-command report carries readCardOK.
        assertEquals("[searchMode, readCard, selectApp [VISA CREDIT, VISA DEBIT] [A0000000031010, A0000000032010], "
                + "pin 1, pin 2, pin 3, pin 4, setParam 10, runCmd readCardOK]", cardholder.seen.toString());
        assertArrayEquals(new byte[]{(byte) 0xA0, 0, 0, 0, 0x03, 0x20, 0x10}, terminal.getTransactionData("4F"));
        List<TLVDataObject> param = new ArrayList<>();
        assertEquals(0, manager.getData(DataModel.DataType.CONFIGURATION_DATA,
                Collections.singletonList(new byte[]{0x01, 0x50}), param));
        assertEquals("ONLINE", new String(param.get(0).getValue()));
    }

    @Test
    public void applicationListInPartsReachesTheListenerWhole() {
        Card card = card();
        card.apps.put("VISA DEBIT", "A0000000032010");
        card.apps.put("VISA ELECTRON", "A0000000032020");
        terminal.setCard(card);
        connect();
        Cardholder cardholder = new Cardholder();
        manager.registerReportStatusListener(cardholder);

        assertEquals(0, manager.startTransaction());

        // With three applications the list reaches the listener as three parts. The first part's
        // AID, A0000000031010, is selected.
        assertTrue(cardholder.seen.contains("selectApp parts 3"));
        assertArrayEquals(new byte[]{(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10}, terminal.getTransactionData("4F"));
    }

    @Test
    public void commandFromTheListenerCanStopTheTransaction() {
        terminal.setCard(card());
        connect();
        Cardholder cardholder = new Cardholder();
        cardholder.cmd = "cancel";
        manager.registerReportStatusListener(cardholder);

        // Answering cancel on the run-command report ends the transaction with ERR_CANCELLED.
        assertEquals(Terminal.ERR_CANCELLED, manager.startTransaction());
    }

    @Test
    public void rawReportsGoToTheReportListener() {
        terminal.setCard(card());
        connect();
        final List<String> reports = Collections.synchronizedList(new ArrayList<>());

        // The raw listener gets each report as bytes and answers with an empty reply.
        assertEquals(0, manager.startTransaction(report -> {
            reports.add(new String(report));
            return new byte[0];
        }));

        // The raw path yields eight reports, and the first is the JSON search-mode status.
        assertEquals(8, reports.size());
        assertTrue(reports.get(0).contains("\"currentStatus\":\"searchMode\""));
    }

    @Test
    public void completeReadsTheAuthorisationResponseCode() {
        connect();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // The TLV sets tag 8A, the authorisation response code, with length 2. Code "00" completes
        // with 0, and "05" gives ERR_DECLINED.
        manager.setData(DataModel.DataType.TRANSACTION_DATA, new byte[]{(byte) 0x8A, 2, '0', '0'}, response);
        assertEquals(0, manager.completeTransaction());
        manager.setData(DataModel.DataType.TRANSACTION_DATA, new byte[]{(byte) 0x8A, 2, '0', '5'}, response);
        assertEquals(Terminal.ERR_DECLINED, manager.completeTransaction());
        assertEquals(0, manager.clearTransData());
        // After the transaction data is cleared, tag 8A is gone and completion fails with
        // ERR_NO_TAG.
        assertEquals(Terminal.ERR_NO_TAG, manager.completeTransaction());
    }

    /** Starts a transaction with no card held, cancels it once it waits, and returns its result. */
    static int startThenCancel(CaldeRioSdkManager manager) throws Exception {
        Cardholder cardholder = new Cardholder();
        manager.registerReportStatusListener(cardholder);
        // Starts at -1, so a transaction thread that has not finished within the join timeout
        // shows up as -1, not as a status code.
        final AtomicInteger result = new AtomicInteger(-1);
        Thread transaction = new Thread(() -> result.set(manager.startTransaction()));
        transaction.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds until the search-mode report shows the
        // transaction is waiting for a card. Cancelling earlier could reach the terminal before
        // there is anything to cancel.
        while (!cardholder.seen.contains("searchMode") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        assertEquals(0, manager.sendCancel());
        transaction.join(10000);
        return result.get();
    }

    @Test
    public void cancelFromAnotherThreadEndsTheRunningTransaction() throws Exception {
        connect();
        // No card is set, so the transaction waits in search mode until the cancel ends it with
        // ERR_CANCELLED.
        assertEquals(Terminal.ERR_CANCELLED, startThenCancel(manager));
    }
}
