package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.connection.RkiHandler;
import com.tortebex.calderio.listener.IRKIStatusListener;
import com.tortebex.calderio.standin.KmsServer;
import com.tortebex.calderio.standin.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RkiTest extends TerminalTestBase {

    /** Records the status texts; the network is up. */
    static class Status implements IRKIStatusListener {
        /**
         * Only the statusMessage field of each JSON status is kept, in arrival order, so tests can
         * compare the whole sequence as one string.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onDisplayStatus(String status) {
            messages.add(JsonParser.parseString(status).getAsJsonObject().get("statusMessage").getAsString());
        }

        @Override
        public boolean isNetworkEnable() {
            // Always reports the network as available, so no download is stopped for lack of
            // network.
            return true;
        }
    }

    private KmsServer kms;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test starts with no bound devices. The terminal is connected before
        // each test because every call here needs the link.
        kms = new KmsServer();
        connect();
    }

    @After
    public void stopServer() throws Exception {
        kms.close();
    }

    private int download(Status status) {
        // The port is passed as a string, as the download call takes it.
        return manager.rkiRemoteKeyDownLoad("127.0.0.1", String.valueOf(kms.getPort()), status);
    }

    /**
     * Reads the check value of master key slot 1 and fails the test unless the read returns 0.
     */
    private byte[] masterKeyCheckValue() {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        assertEquals(0, manager.getKeyInfo((byte) Terminal.KEY_MASTER, (byte) 1, info));
        return info.toByteArray();
    }

    @Test
    public void keyDownloadBindsThenUnbindRemovesTheBinding() throws Exception {
        Status status = new Status();

        assertEquals(0, download(status));

        // The exact list pins the order of phases: init, the two bind phases, one message per key,
        // then load success and overall success.
        assertEquals("[RKI Init, Bind Phase 1\n Please Wait..., Bind Phase 2\n Please Wait..., Download Key 1\n Please Wait..., "
                + "Download Key 2\n Please Wait..., Load Key Success, Success]", status.messages.toString());
        assertTrue(kms.getBoundDevices().contains("SN0000001"));
        // The key stored in master slot 1 must have the same check value as the last key the
        // server sent.
        assertArrayEquals(kcv(kms.getLastKey()), masterKeyCheckValue());

        assertEquals(0, manager.rkiUnBindDevice("127.0.0.1", String.valueOf(kms.getPort()), new Status()));
        assertFalse(kms.getBoundDevices().contains("SN0000001"));
    }

    @Test
    public void downloadRebindsWhenTheServerAnswers1417() throws Exception {
        // The first download binds the device on the old server. The replacement server starts
        // without that binding, and the next download is expected to go through a rebind phase.
        download(new Status());
        kms.close();
        kms = new KmsServer();
        Status status = new Status();

        assertEquals(0, download(status));

        assertTrue(status.messages.contains("ReBind Phase 2\n Please Wait..."));
        // After the rebind the key from the new server must be the one stored.
        assertArrayEquals(kcv(kms.getLastKey()), masterKeyCheckValue());
    }

    @Test
    public void answerWithABadCrcIsRefused() {
        // The server corrupts its replies, so the CRC check fails and the download returns 310.
        kms.spoilReplies = true;
        assertEquals(310, download(new Status()));
    }

    @Test
    public void certificateTagMissingFromTheAnswerIsNotFound() {
        // entries: tag, length (2, little endian), value
        byte[] entries = {1, 2, 0, 0x30, 0x00, 28, 1, 0, 0x30};
        // Searching for tag 28, the second entry, gives 1. Searching for tag 31, which is absent,
        // gives -2.
        assertEquals(1, RkiHandler.findTlvTag(entries.length, entries, (byte) 28, 0, null, null));
        assertEquals(-2, RkiHandler.findTlvTag(entries.length, entries, (byte) 31, 0, null, null));
    }

    @Test
    public void offlineKeyFileIsInjectedWithinItsSizeLimits() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File key = new File(dir, "key.bin");
        // A key file given by path is read whole and handed to the terminal unchanged.
        Files.write(key.toPath(), "offline key block".getBytes());
        assertEquals(0, manager.rkiInjectOfflineKey(key.getPath(), new Status()));
        assertArrayEquals("offline key block".getBytes(), terminal.getOfflineKey());

        Uri content = Uri.parse("content://com.example.keys/key.bin");
        // Robolectric's shadow resolver answers the content Uri with this stream, so the Uri
        // overload can be tested without a real provider.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream("from a provider".getBytes()));
        assertEquals(0, manager.rkiInjectOfflineKey(content, new Status()));
        assertArrayEquals("from a provider".getBytes(), terminal.getOfflineKey());

        File empty = new File(dir, "empty.bin");
        Files.write(empty.toPath(), new byte[0]);
        // An empty file is refused with 1433 and a 5001-byte file with 1434, while exactly 5000
        // bytes is accepted. So the size must be from 1 to 5000 bytes.
        assertEquals(1433, manager.rkiInjectOfflineKey(empty.getPath(), new Status()));
        byte[] largest = new byte[5000];
        Arrays.fill(largest, (byte) 0x5A);
        Files.write(key.toPath(), largest);
        assertEquals(0, manager.rkiInjectOfflineKey(key.getPath(), new Status()));
        assertArrayEquals(largest, terminal.getOfflineKey());
        File big = new File(dir, "big.bin");
        Files.write(big.toPath(), new byte[5001]);
        assertEquals(1434, manager.rkiInjectOfflineKey(big.getPath(), new Status()));
        // A path that does not exist gives 9007.
        assertEquals(9007, manager.rkiInjectOfflineKey(new File(dir, "none.bin").getPath(), new Status()));
    }

    @Test
    public void certificateListShowsTheTerminalsCertificates() {
        // The certificate list is written into the StringBuffer as a JSON object whose certList
        // array holds one object per certificate.
        StringBuffer list = new StringBuffer();

        assertEquals(0, manager.rkiGetCertList(list, new Status()));

        JsonArray certs = JsonParser.parseString(list.toString()).getAsJsonObject().getAsJsonArray("certList");
        assertEquals(3, certs.size());
        JsonObject da = certs.get(0).getAsJsonObject();
        assertEquals("DA Cert", da.get("certType").getAsString());
        assertEquals("", da.get("statusMessage").getAsString());
        // The first certificate's subject carries the terminal serial as its CN, and its expiry is
        // shown as year-month-day.
        assertTrue(da.get("SubjectName").getAsString().contains("CN=SN0000001"));
        assertTrue(da.get("expiry").getAsString().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(certs.get(2).getAsJsonObject().get("SubjectName").getAsString().contains("RKI Authentication Key"));
    }
}
