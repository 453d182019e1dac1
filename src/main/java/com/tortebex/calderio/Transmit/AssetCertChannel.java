/*
 * Supplies the two certificates for the TLS connect attempts from the app's assets. openCertFiles
 * must run first: it opens both asset streams and returns this, or null if either open fails.
 * connectCertificate then reads the stream for the given index and passes it, with the host bytes
 * and port, to SslComm.config.
 */
package com.tortebex.calderio.Transmit;

import android.content.Context;

import com.tortebex.calderio.util.HexUtils;
import com.tortebex.calderio.util.CaldeRioLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class AssetCertChannel extends CommChannel {
    private final Context context;
    /**
     * Indexes 0 and 1 match the two attempts CommChannel makes, and hold the first two names
     * passed to openCertFiles.
     */
    private final InputStream[] certificates = new InputStream[2];

    public AssetCertChannel(Context context, String host, int port, int timeout) {
        super(context, host, port, timeout);
        this.context = context;
    }

    AssetCertChannel openCertFiles(String[] fileName) {
        try {
            CaldeRioLogger.info("fileName :" + fileName);
            CaldeRioLogger.info("context :" + context);
            certificates[0] = new BufferedInputStream(context.getAssets().open(fileName[0]));
            certificates[1] = new BufferedInputStream(context.getAssets().open(fileName[1]));
        } catch (IOException e) {
            CaldeRioLogger.info("IOException :" + e.getMessage());
            return null;
        }
        return this;
    }

    @Override
    protected int connectCertificate(String server, int port, int certIndex) {
        byte[] cert;
        byte[] url = server.getBytes();
        try {
            // A read failure and a nonzero config result both map to the certificate-file error
            // code.
            cert = HexUtils.readStream(certificates[certIndex]);
        } catch (IOException e) {
            CaldeRioLogger.error("Error reading certificate: " + e.getMessage());
            return CommChannel.EL_RKI_SERVER_RET_CERT_FILE_ERR;
        }
        if (SslComm.config(url, (short) port, cert) != 0) {
            return CommChannel.EL_RKI_SERVER_RET_CERT_FILE_ERR;
        }
        return CommChannel.EL_RKI_SERVER_SUCCESS;
    }

}
