package com.pax.gl.commhelper.impl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Part of the replacement of the outside communication library: the serial port link over a
 * device file. The attributes "baud,data bits,parity,stop bits" (for example "115200,8,e,1") are
 * applied with stty where the platform has it.
 */
class SerialComm extends StreamComm {

    private final String path;
    private final String attr;
    private FileInputStream input;
    private FileOutputStream output;

    SerialComm(String path, String attr) {
        this.path = path;
        this.attr = attr;
    }

    @Override
    void openLink() throws IOException {
        String[] a = attr.split(",");
        String parity = a[2].toLowerCase();
        try {
            new ProcessBuilder("stty", "-F", path, a[0], "cs" + a[1], parity.equals("n") ? "-parenb" : "parenb",
                    parity.equals("o") ? "parodd" : "-parodd", a[3].equals("2") ? "cstopb" : "-cstopb", "raw", "-echo")
                    .redirectErrorStream(true).start().waitFor();
        } catch (IOException | InterruptedException e) {
            // no stty here: the device keeps its settings
        }
        input = new FileInputStream(path);
        output = new FileOutputStream(path);
        attach(input, output);
    }

    @Override
    void closeLink() throws IOException {
        if (output != null) {
            output.close();
        }
        if (input != null) {
            input.close();
        }
    }
}
