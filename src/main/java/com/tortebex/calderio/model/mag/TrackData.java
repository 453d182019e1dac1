package com.tortebex.calderio.model.mag;

/**
 * One magnetic stripe track as read, with its read status.
 */
public class TrackData {

    private byte status;
    private byte[] trackData;

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte[] getTrackData() {
        return trackData;
    }

    public void setTrackData(byte[] trackData) {
        this.trackData = trackData;
    }
}
