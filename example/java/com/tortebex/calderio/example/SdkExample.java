package com.tortebex.calderio.example;

import com.tortebex.calderio.api.CaldeRioSdkManager;
import com.tortebex.calderio.device.DeviceInfo;
import com.tortebex.calderio.listener.IReportStatusListener;
import com.tortebex.calderio.model.AppSelectResponse;
import com.tortebex.calderio.model.CommonResponse;
import com.tortebex.calderio.model.DataModel;
import com.tortebex.calderio.model.TLVDataObject;
import com.tortebex.calderio.model.report.BaseReportedData;
import com.tortebex.calderio.model.report.BaseRunCmdModel;
import com.tortebex.calderio.standin.Card;
import com.tortebex.calderio.standin.Terminal;
import com.tortebex.calderio.standin.TerminalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK as an app uses it, against the terminal stand-in on a loopback port:
 * mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Terminal terminal = new Terminal();
        Card card = new Card();
        card.pan = "4111111111111111";
        card.pin = "1234";
        // The single label and AID pair here is what onSelectApp receives. The listener answers
        // with the first AID, so this entry is the one selected.
        card.apps.put("VISA CREDIT", "A0000000031010");
        terminal.setCard(card);

        // Port 0 is passed, so every later use reads the port back from server.getPort().
        // Try-with-resources closes the server even if a call below throws.
        try (TerminalServer server = new TerminalServer(terminal, 0)) {
            CaldeRioSdkManager.init(RuntimeEnvironment.getApplication());
            CaldeRioSdkManager manager = CaldeRioSdkManager.getInstance();
            System.out.println("SDK " + manager.getVersionName());

            // The same host and port go both into the address string and into setIp/setPort.
            DeviceInfo device = new DeviceInfo(DeviceInfo.CommType.TCP, "terminal", "127.0.0.1:" + server.getPort());
            device.setIp("127.0.0.1");
            device.setPort(server.getPort());
            System.out.println("connect: " + manager.connect(device));

            // Each TLVDataObject takes the tag bytes first and the value bytes second.
            List<TLVDataObject> amount = Arrays.asList(
                    new TLVDataObject(new byte[]{(byte) 0x9F, 0x02}, new byte[]{0, 0, 0, 0, 0x12, 0x50}),
                    new TLVDataObject(new byte[]{0x5F, 0x2A}, new byte[]{0x09, 0x78}));
            // The response stream is created inline and dropped, so only the status code is kept.
            System.out.println("setData: " + manager.setData(DataModel.DataType.TRANSACTION_DATA, amount, new ByteArrayOutputStream()));
            List<TLVDataObject> serial = new ArrayList<>();
            // The request is a list of tag byte arrays, and the answers are added to serial. If
            // nothing comes back, serial.get(0) throws IndexOutOfBoundsException.
            int ret = manager.getData(DataModel.DataType.CONFIGURATION_DATA, Arrays.asList(new byte[]{0x01, 0x01}), serial);
            System.out.println("getData: " + ret + ", serial number " + new String(serial.get(0).getValue()));

            manager.registerReportStatusListener(new IReportStatusListener() {
                @Override
                public AppSelectResponse onSelectApp(String prompt, int timeout, List<String> labels, List<String> aids) {
                    System.out.println("  report: select application " + labels);
                    return new AppSelectResponse(aids.get(0));
                }

                @Override
                public AppSelectResponse onSelectApp(String prompt, int timeout, List<Object> parts) {
                    return null;
                }

                @Override
                public ArrayList<TLVDataObject> onSetParamToPinPad(String prompt, ArrayList<TLVDataObject> config,
                                                                   ArrayList<TLVDataObject> emv, int timeout) {
                    System.out.println("  report: parameters, " + emv.size() + " EMV tags");
                    // An empty list adds no parameters of its own.
                    return new ArrayList<>();
                }

                @Override
                public ArrayList<BaseRunCmdModel> onRunCmd(ArrayList<BaseReportedData> data, int timeout) {
                    System.out.println("  report: wait for commands");
                    return new ArrayList<>(Arrays.asList(new BaseRunCmdModel("continue")));
                }

                @Override
                public void onReportSearchMode(String prompt, int mode) {
                    System.out.println("  report: " + prompt);
                }

                @Override
                public void onReadCard(String prompt, int detectType, int status) {
                    System.out.println("  report: " + prompt);
                }

                @Override
                public CommonResponse onEnterPin(String prompt, int pinLen, String pinStatus) {
                    System.out.println("  report: PIN digits " + pinLen + " " + pinStatus);
                    return new CommonResponse("ok");
                }
            });
            System.out.println("startTransaction: " + manager.startTransaction());
            // Raw byte[] form of setData, sent between start and complete: tag 0x8A, length 2,
            // then the characters '0' and '0'. Its status is not printed.
            manager.setData(DataModel.DataType.TRANSACTION_DATA, new byte[]{(byte) 0x8A, 2, '0', '0'}, new ByteArrayOutputStream());
            System.out.println("completeTransaction: " + manager.completeTransaction());
            System.out.println("disconnect: " + manager.disconnect());
        }
    }
}
