/*
 * Tests fileDownLoad from a path, with a name before or after the listener, from a file Uri and
 * from a content Uri. The terminal stores what arrives in a name-to-bytes map from getFiles.
 * Progress records the running byte count the manager reports after each chunk and can ask it to
 * cancel. The tests check chunking, naming, reading a content stream whose parts arrive
 * separately, cancellation and fileFormat.
 */
package com.tortebex.calderio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.tortebex.calderio.TerminalTestBase;
import com.tortebex.calderio.listener.FileDownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileTest extends TerminalTestBase {

    /** Records progress; cancels after the given number of chunks (never with -1). */
    static class Progress implements FileDownloadListener {
        /**
         * Each entry is the cumulative byte count passed to onDisplayStatus, one per chunk sent.
         */
        final List<Integer> sent = new ArrayList<>();
        final int cancelAfter;

        Progress(int cancelAfter) {
            this.cancelAfter = cancelAfter;
        }

        @Override
        public void onDisplayStatus(int current, int total) {
            sent.add(current);
        }

        @Override
        public boolean cancelDownload() {
            // Compares the number of callbacks so far with cancelAfter; a size is never negative,
            // so -1 never matches.
            return sent.size() == cancelAfter;
        }
    }

    private static byte[] content(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A varying pattern, so a misplaced or dropped chunk changes the comparison; for
            // example, i = 40 gives 280, which the cast cuts to 24.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void fileGoesInChunksUnderItsName() throws Exception {
        connect();
        byte[] data = content(10000);
        Progress progress = new Progress(-1);

        assertEquals(0, manager.fileDownLoad(file("app.bin", data).getPath(), progress));

        // 10000 bytes go as 4096-byte chunks: 4096, 8192, then the last 1808 bytes bring the total
        // to 10000.
        assertEquals("[4096, 8192, 10000]", progress.sent.toString());
        assertArrayEquals(data, terminal.getFiles().get("app.bin"));
    }

    @Test
    public void otherFormsNameTheFileAsAsked() throws Exception {
        connect();
        File file = file("update.zip", content(100));
        // These overloads take the name from the argument. The file Uri form falls back to the
        // file's own name, and the content Uri form uses the Uri's last path segment.
        assertEquals(0, manager.fileDownLoad(file.getPath(), new Progress(-1), "firmware.zip"));
        assertEquals(0, manager.fileDownLoad(file.getPath(), "notes.zip", new Progress(-1)));
        assertEquals(0, manager.fileDownLoad(Uri.fromFile(file), new Progress(-1)));
        Uri content = Uri.parse("content://com.example.files/docs/terms.txt");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new ByteArrayInputStream("terms".getBytes()));
        assertEquals(0, manager.fileDownLoad(content, new Progress(-1)));

        // Keys are expected in the order the downloads ran.
        assertEquals("[firmware.zip, notes.zip, update.zip, terms.txt]", terminal.getFiles().keySet().toString());
        // A path with no file behind it fails with 9007.
        assertEquals(9007, manager.fileDownLoad(new File(file.getParent(), "missing.bin").getPath(), new Progress(-1)));
    }

    @Test
    public void contentStreamThatTellsPartOfItsSizeGoesWhole() throws Exception {
        connect();
        byte[] data = content(6000);
        // available() and each read give only the part in hand
        InputStream stream = new SequenceInputStream(new ByteArrayInputStream(Arrays.copyOf(data, 1000)),
                new ByteArrayInputStream(Arrays.copyOfRange(data, 1000, 6000)));
        Uri uri = Uri.parse("content://com.example.files/docs/big.bin");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, stream);

        assertEquals(0, manager.fileDownLoad(uri, new Progress(-1)));

        // All 6000 bytes must arrive, so a reader that trusted the first available() count of 1000
        // would fail here.
        assertArrayEquals(data, terminal.getFiles().get("big.bin"));
    }

    @Test
    public void cancelledDownloadStopsAndFormatClears() throws Exception {
        connect();
        File file = file("big.bin", content(10000));
        Progress progress = new Progress(1);

        // Cancelling after the first chunk returns 2008. One progress entry is recorded and no
        // partial file is kept.
        assertEquals(2008, manager.fileDownLoad(file.getPath(), progress));

        assertEquals("[4096]", progress.sent.toString());
        assertTrue(terminal.getFiles().isEmpty());
        // A complete download is made so that fileFormat has something to clear; the download's
        // result is not checked.
        manager.fileDownLoad(file.getPath(), new Progress(-1));
        assertEquals(0, manager.fileFormat());
        assertTrue(terminal.getFiles().isEmpty());
    }
}
