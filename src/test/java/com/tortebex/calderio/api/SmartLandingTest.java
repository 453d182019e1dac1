/*
 * Tests the sync-and-process task, which takes a zip package built by zip(). The package holds
 * FileInfo.json, a fixed sys_cap.p and named files. Because the tests wait for the final status
 * after syncAndProcessTask returns, the statuses arrive after that call. The Progress listener
 * collects them from JSON or plain text and counts install callbacks. The tests check which files
 * reach the terminal, skipped versions, a refused OS package, and the error when no link is open.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.listener.ISyncAndProcessListener;
import com.tortebex.calderio.standin.KmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmartLandingTest extends TerminalTestBase {

    /** Records each status text, JSON ones by their message. */
    static class Progress implements ISyncAndProcessListener {
        /**
         * Other threads add to this list while waitFor polls it from the test thread, so it is a
         * synchronized list.
         */
        final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        int installed;

        @Override
        public void onDisplayStatus(String status) {
            // JSON statuses are reduced to their statusMessage, and plain texts are kept as they
            // are, so both can be looked up by the same text.
            statuses.add(status.startsWith("{")
                    ? JsonParser.parseString(status).getAsJsonObject().get("statusMessage").getAsString() : status);
        }

        @Override
        public void onDownloadStatus(int downloaded, int total) {
        }

        @Override
        public void onInstallStatus(int current, int total) {
            // Counts install callbacks only. Their numbers are not checked.
            installed++;
        }

        @Override
        public boolean abort() {
            // Never asks for the task to stop.
            return false;
        }

        /**
         * Polls every 50 ms for up to 30 seconds. The final assertion prints all statuses seen, so
         * a missed status shows what came instead.
         */
        void waitFor(String last) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 30000;
            while (!statuses.contains(last) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(statuses.toString(), statuses.contains(last));
        }
    }

    private static final String SYS_CAP = "<sys.cap.testMode>N</sys.cap.testMode>";

    /**
     * Every package starts with FileInfo.json and sys_cap.p. The remaining arguments are name and
     * content pairs, so their count must be even or the last name has no content.
     */
    private String zip(String fileInfo, String... namesAndContents) throws Exception {
        File zip = File.createTempFile("task", ".zip", RuntimeEnvironment.getApplication().getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("FileInfo.json"));
            out.write(fileInfo.getBytes());
            out.putNextEntry(new ZipEntry("sys_cap.p"));
            out.write(SYS_CAP.getBytes());
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return zip.getPath();
    }

    @Test
    public void packageIsCheckedAndItsNewFilesInstalledAndKeysLoaded() throws Exception {
        connect();
        KmsServer kms = new KmsServer();
        // FileInfo maps app.bin to Payment_D180.bin, version 1.1.0. rki.cfg points at the local
        // KMS server, so the task also loads keys.
        String task = zip("[{\"downloadFileName\":\"app.bin\",\"originalFileName\":\"Payment_D180.bin\",\"version\":\"1.1.0\"}]",
                "app.bin", "application", "visa_v2.0.emv", "emv parameters", "cards.capk", "keys", "cards_T.capk", "test keys",
                "rki.cfg", "127.0.0.1:" + kms.getPort());
        Progress progress = new Progress();

        assertEquals(0, manager.syncAndProcessTask(task, 1, progress));

        // The server is closed only after the final status, because key loading during the task
        // needs it.
        progress.waitFor("Sync&Process Complete");
        kms.close();
        assertTrue(progress.statuses.contains("Load Key Success"));
        assertTrue(kms.getBoundDevices().contains("SN0000001"));
        assertTrue(progress.statuses.contains("Install Payment_D180.bin"));
        // The test capk file cards_T.capk and rki.cfg do not end up among the terminal's files.
        // Only the renamed app, the capk and the EMV file do, and that matches three install
        // callbacks.
        assertEquals("[Payment_D180.bin, cards.capk, visa_v2.0.emv]", terminal.getFiles().keySet().toString());
        assertEquals("application", new String(terminal.getFiles().get("Payment_D180.bin")));
        assertEquals(3, progress.installed);
    }

    @Test
    public void versionThatIsNotNewerInstallsNothing() throws Exception {
        connect();
        String task = zip("[{\"downloadFileName\":\"app.bin\",\"originalFileName\":\"Payment_D180.bin\",\"version\":\"1.0.0\"}]",
                "app.bin", "application");
        Progress progress = new Progress();

        // Version 1.0.0 is not taken as newer, so the app is skipped with a "no need to update"
        // status.
        manager.syncAndProcessTask(task, 1, progress);

        progress.waitFor("Sync&Process Complete");
        assertTrue(progress.statuses.contains("No need to update Payment_D180.bin"));
        assertTrue(terminal.getFiles().isEmpty());
    }

    @Test
    public void packageForAnotherOsIsRefused() throws Exception {
        connect();
        String task = zip("[{\"downloadFileName\":\"os.monitor\",\"originalFileName\":\"os.monitor\",\"version\":\"3.0.0\"}]",
                "os.monitor", "operating system");
        Progress progress = new Progress();

        manager.syncAndProcessTask(task, 1, progress);

        // The package with an OS monitor file ends with the message for 1654, after the message
        // for 1658 was also shown, and nothing is installed.
        progress.waitFor(ResponseCode.getRespCodeMsg(1654));
        assertTrue(progress.statuses.contains(ResponseCode.getRespCodeMsg(1658)));
        assertTrue(terminal.getFiles().isEmpty());
    }

    @Test
    public void noConnectionReports9004() {
        Progress progress = new Progress();
        // No connect is made. The call returns 9004, and that message is the only status reported.
        assertEquals(9004, manager.syncAndProcessTask("none.zip", 1, progress));
        assertEquals(Collections.singletonList(ResponseCode.getRespCodeMsg(9004)), progress.statuses);
    }
}
