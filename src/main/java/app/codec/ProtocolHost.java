/*
 * Runs the host side of a framed, acknowledged link over a Transport. Each payload is split into
 * frames laid out as STX, frame type, 16-bit package number, frame number and length, then the
 * data, an XOR check byte, and ETX on the last frame or ETB when more frames follow. The package
 * number tells frame kinds apart: 0 carries a one-byte ACK or NAK, 1 is sync, 2 is out-of-step, 3
 * a report, 4 a cancel, and 1000 and up are data. Sending first syncs to learn the peer's package
 * and frame size limits, then sends each frame and waits for its confirm, resyncing and restarting
 * the package when the peer loses step. Receiving gathers frames until ETX, acknowledging each one
 * and answering report frames in between through the ReportHandler; packNo, frameNo and the two
 * sizes are state shared by both paths.
 */
package app.codec;

import android.os.SystemClock;

import app.proto.error.ProtoException;
import app.proto.link.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ProtocolHost {

	/**
	 * Fixed framing bytes. Every frame starts with stxByte then frameType, and ends with etxByte
	 * on the last frame of a package or etbByte when more frames follow; ackByte and nakByte are
	 * the only payloads a confirm frame may carry.
	 */
	private  byte frameType = 0x01;
	private  byte stxByte = 0x02;
	private  byte etbByte = 0x17;
	private  byte etxByte = 0x03;
	private  byte ackByte = 0x06;
	private  byte nakByte = 0x15;
	/**
	 * Limits taken from the peer's sync reply. -1, or any value of zero or below, means no sync
	 * has succeeded yet, and sendPack syncs before sending in that case.
	 */
	int packSize = -1;
	int frameSize = -1;
	/**
	 * Package number written into outgoing data frames and expected on incoming ones. Data
	 * packages use 1000 and up, which leaves lower numbers for control frames; frameNo counts
	 * frames inside the current package.
	 */
	int packNo = 1000;
	int frameNo = 0;
	private Transport channel = null;
	private ReportHandler reportHandler = null;

	/**
	 * Parts of one received frame as recvFrame fills them: the 8-byte head, the payload, and the
	 * 2-byte tail holding the check byte and the terminator.
	 */
	private class FrameBuffer {
		private byte[] head;
		private byte[] data;
		private byte[] tail;
	}

	/**
	 * Payload of one data frame, passed from recvDataFrame to recvPack, with hasMore true when
	 * that frame ended in ETB.
	 */
	private class ChunkResult {
		private byte[] data;
		private boolean hasMore;
	}

	/**
	 * Does no I/O; it only stores the collaborators and sets the unsynced state, so the first
	 * sendData performs the sync.
	 */
	public ProtocolHost(Transport ch, ReportHandler handler) {
		channel = ch;
		reportHandler = handler;
		reset();
	}

	private void reset() {
		packSize = -1;
		frameSize = -1;
		packNo = 1000;
		frameNo = 0;
	}

	/**
	 * A missing channel counts as not connected, so each entry point throws ERR_PROTO_CONN instead
	 * of failing on null.
	 */
	private boolean isConnected() {
		return channel == null ? false : channel.isReady();
	}

	/**
	 * XOR of len bytes starting at offset; an empty range gives 0. For the sync frame's first
	 * eight bytes 02 01 00 01 00 01 00 00 the result is 0x03.
	 */
	private byte calcLrc(byte[] data, int offset, int len) {
		byte retLrc = 0;
		for (int i = 0; i < len; i++) {
			retLrc ^= data[i + offset];
		}
		return retLrc;
	}

	/**
	 * Used after a format or checksum failure. It waits 500 ms before resetting the channel, so
	 * bytes of the bad frame that arrive in that time are dropped with the rest instead of being
	 * read as a new head.
	 */
	private void clearIncoming() {
		if (isConnected()) {
			Logger.info("EcrProtocolHost", "clearFlush" + " clearing incoming garbage bytes");
			SystemClock.sleep(500);
			channel.reset();
		}
	}

	/**
	 * Sends a 10-byte sync request: package 1, frame 1, no payload. The channel is reset first so
	 * stale input is not taken for the reply, and packNo and frameNo go back to their starting
	 * values before any reply arrives.
	 */
	private void sendSynFrame() throws ProtoException {
		if (isConnected()) {
			Logger.debug("EcrProtocolHost", "sendSynFrame req");
			byte[] synData = new byte[10];
			synData[0] = stxByte;
			synData[1] = frameType;
			synData[2] = 0;
			synData[3] = 0x01;
			synData[4] = 0;
			synData[5] = 1;
			synData[6] = 0;
			synData[7] = 0;
			synData[8] = calcLrc(synData, 0, 8);
			synData[9] = etxByte;
			Logger.info("EcrProtocolHost",
					"sendSynFrame synData = " + ByteUtils.toHex(synData));
			channel.reset();
			channel.send(synData);
			packNo = 1000;
			frameNo = 1;
		} else {
			Logger.error("EcrProtocolHost", "sendSynFrame isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
	}

	private void recvFrame(FrameBuffer buf) throws ProtoException {
		if (isConnected()) {
			Logger.error("EcrProtocolHost", "recvFrame");

			// The fixed 8-byte head is read first because its bytes 6 and 7 give the payload
			// length needed for the next read. Short reads throw ERR_PROTO_NO_ENOUGH_DATA without
			// clearing the input.
			buf.head = channel.receive(8);
			int headLen = buf.head == null ? 0 : buf.head.length;
			if (buf.head == null || headLen != 8) {
				Logger.warn("EcrProtocolHost", "recvFrame  receive head fail");
				throw new ProtoException(ProtoException.ERR_PROTO_NO_ENOUGH_DATA);
			}
			Logger.info("EcrProtocolHost", "recvFrame head = " + ByteUtils.toHex(buf.head));
			if (buf.head[0] != stxByte || buf.head[1] != frameType) {
				Logger.warn("EcrProtocolHost",
						"recvFrame receive head fail, first byte is not stx");
				clearIncoming();
				throw new ProtoException(ProtoException.ERR_PROTO_DATA_FORMAT);
			}
			byte headLrc = calcLrc(buf.head, 0, 8);
			// The mask makes the length unsigned, so a head ending in 0xFF 0xFF asks for 65535
			// bytes rather than a negative count.
			int dataLen = ByteUtils.readShort(buf.head, 6) & 0xFFFF;
			Logger.info("EcrProtocolHost", "recvFrame head dataLen = " + dataLen);
			buf.data = channel.receive(dataLen);
			if (buf.data == null || buf.data.length != dataLen) {
				Logger.warn("EcrProtocolHost", "recvFrame receive data fail");
				throw new ProtoException(ProtoException.ERR_PROTO_NO_ENOUGH_DATA);
			}
			Logger.info("EcrProtocolHost", "recvFrame recv data = " + ByteUtils.toHex(buf.data));
			byte dataLrc = calcLrc(buf.data, 0, dataLen);
			// The sender's check byte is the XOR of head and payload, so XORing it with the same
			// range gives 0 only on a match. For example, head LRC 0x03, no payload and tail[0]
			// 0x03 give a check of 0.
			byte lrc = (byte) (headLrc ^ dataLrc);
			buf.tail = channel.receive(2);
			if (buf.tail == null || buf.tail.length != 2) {
				Logger.warn("EcrProtocolHost", "recvFrame receive tail fail");
				throw new ProtoException(ProtoException.ERR_PROTO_NO_ENOUGH_DATA);
			}
			Logger.info("EcrProtocolHost", "recvFrame recv tail = " + ByteUtils.toHex(buf.tail));
			// Only ETX or ETB passes, which is why callers can read tail[1] as the more-frames
			// flag without checking it again.
			if (buf.tail[1] != etxByte && buf.tail[1] != etbByte) {
				Logger.warn("EcrProtocolHost", "recv tail[1] not MSG_ETX_END or MSG_ETX_NEXT");
				clearIncoming();
				throw new ProtoException(ProtoException.ERR_PROTO_DATA_FORMAT);
			}
			byte check = 0;
			check = (byte) (lrc ^ buf.tail[0]);
			if (check != 0) {
				Logger.warn("EcrProtocolHost", "recvFrame check lrc failed lrc = " + check);
				clearIncoming();
				throw new ProtoException(ProtoException.ERR_PROTO_CHECKSUM);
			}
			Logger.info("EcrProtocolHost", "recvFrame end ");
		} else {
			Logger.error("EcrProtocolHost", "recvFrame isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
	}

	/**
	 * Builds an 11-byte confirm frame: package number 0, the given frame number big-endian in
	 * bytes 4 and 5, length 1, and retCode as the single payload byte.
	 */
	private void sendConfirmFrame(int no, byte retCode) throws ProtoException {
		if (isConnected()) {
			Logger.debug("EcrProtocolHost", "sendConfirmFrame frameNo = " + no + ", confirmCode = "
					+ retCode);
			byte[] sendData = new byte[11];
			sendData[0] = stxByte;
			sendData[1] = frameType;
			sendData[2] = 0x00;
			sendData[3] = 0x00;
			sendData[4] = (byte) (no >> 8);
			sendData[5] = (byte) (no >> 0);
			sendData[6] = 0x00;
			sendData[7] = 0x01;
			sendData[8] = retCode;
			sendData[9] = calcLrc(sendData, 0, 9);
			sendData[10] = etxByte;
			Logger.info("EcrProtocolHost",
					"sendConfirmFrame sendData = " + ByteUtils.toHex(sendData));
			channel.send(sendData);
			Logger.error("EcrProtocolHost", "sendConfirmFrame finished");
		} else {
			Logger.error("EcrProtocolHost", "sendConfirmFrame isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
	}

	/**
	 * Reads the peer's reply to a sync request. The loop body returns or throws on its first pass,
	 * so one frame is read and the 500 ms deadline only bounds entry. Any recvFrame failure
	 * propagates to synWithSlave, which counts it as a failed try.
	 */
	private void recvSynResp() throws ProtoException {
		Logger.debug("EcrProtocolHost", "recvSynResp try to recv sync response");
		FrameBuffer buf = new FrameBuffer();
		long recvSynRspTimeout = System.currentTimeMillis() + 500;
		Logger.error("EcrProtocolHost", "recvSynResp recvSynRspTimeout:" + recvSynRspTimeout);
		while (System.currentTimeMillis() <= recvSynRspTimeout) {
			recvFrame(buf);
			// A valid reply carries exactly 8 payload bytes: the package size limit read as an int
			// at offset 0 and the frame size limit at offset 4.
			if (buf.data.length != 8) {
				Logger.warn("EcrProtocolHost", "recvSynResp sync resp's data must be 8 bytes");
				throw new ProtoException(ProtoException.ERR_PROTO_SYNC);
			}
			short peerPackNo = ByteUtils.readShort(buf.head, 2);
			short peerFrameNo = ByteUtils.readShort(buf.head, 4);
			Logger.info("EcrProtocolHost", "recvSynResp peerPackNo = " + peerPackNo);
			Logger.info("EcrProtocolHost", "recvSynResp peerFrameNo = " + peerFrameNo);

			// Only package number 1 marks a sync reply; anything else fails this try.
			if (peerPackNo != 1) {
				Logger.warn("EcrProtocolHost", "recvSynResp frame is not sync Frame");
				throw new ProtoException(ProtoException.ERR_PROTO_SYNC);
			} else {
				Logger.info("EcrProtocolHost", "recvSynResp recv sync resp success ");
			}

			packSize = ByteUtils.readInt(buf.data, 0);
			frameSize = ByteUtils.readInt(buf.data, 4);
			packNo = 1000;
			Logger.info("EcrProtocolHost", "recvSynResp packSize = " + packSize);
			Logger.info("EcrProtocolHost", "recvSynResp frameSize = " + frameSize);
			return;
		}
	}

	/**
	 * Tries up to three send-and-reply rounds, logging each failure. After three failures both
	 * sizes go back to -1, so the next sendPack starts with a fresh sync, and ERR_PROTO_SYNC is
	 * thrown; sendFrame and sendReportRespFrame turn that into ERR_PROTO_SEND.
	 */
	private void synWithSlave() throws ProtoException {
		if (isConnected()) {
			Logger.debug("EcrProtocolHost", "synWithSlave try to do sync");
			for (int i = 0; i < 3; i++) {
				try {
					sendSynFrame();
					recvSynResp();
					return;
				} catch (ProtoException e) {
					Logger.warn("EcrProtocolHost", "EcrProtocolException: " + e.getMessage()
							+ "continue do sync...");
					Logger.warn("EcrProtocolHost", "the " + (i + 1) + " time to sync");
				}
			}

			Logger.error("EcrProtocolHost", "synWithSlave try to do sync");
			packSize = -1;
			frameSize = -1;
			throw new ProtoException(ProtoException.ERR_PROTO_SYNC);
		} else {
			Logger.error("EcrProtocolHost", "synWithSlave isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
	}

	/**
	 * Waits for the confirm of frameNo and returns ackByte or nakByte, or 0 to tell the caller a
	 * resync is needed. 0 can serve as that signal because both confirm codes are non-zero. Data
	 * frames, other control frames and malformed confirms are skipped, so only recvFrame
	 * exceptions end the wait without a result.
	 */
	private byte recvConfirm(int frameNo) throws ProtoException {
		Logger.error("EcrProtocolHost", "recvConfirm confirm frame:" + frameNo);
		// waiting for ACK/NAK until a valid confirm frame arrives or a sync is needed

		FrameBuffer buf = new FrameBuffer();
		for (;;) {
			recvFrame(buf);
			// These are read as signed shorts, so package numbers from 32768 to 65535 come out
			// negative and fall into the final skip branch.
			short peerPackNo = ByteUtils.readShort(buf.head, 2);
			short peerFrameNo = ByteUtils.readShort(buf.head, 4);
			Logger.info("EcrProtocolHost", "recvConfirm peerPackNo = " + peerPackNo
					+ ",peerFrameNo:" + peerFrameNo);
			if (peerPackNo >= 1000) {
				Logger.error("EcrProtocolHost",
						"recvConfirm  frame is not confirm frame, retry to recv confirm  frame ");
				continue;
			} else if (peerPackNo == 0) {// it means ACK or NAK
				if (frameNo != peerFrameNo) {
					Logger.error("EcrProtocolHost",
							"recvConfirm frame number dose not match, do sync");
					return 0;
				}
				// A confirm for the right frame whose payload is not exactly one ACK or NAK byte
				// is ignored rather than taken as an answer.
				if (buf.data.length != 1 || buf.data[0] != ackByte && buf.data[0] != nakByte) {
					Logger.error("EcrProtocolHost",
							"recvConfirm frame data invalid, data is not 0x06 or 0x15");
					continue;
				}
			} else if (peerPackNo == 2) { // it means recv out of step frame
				Logger.error("EcrProtocolHost", "recvConfirm recv out step frame, do sync");
				return 0;
			} else {
				Logger.error(
						"EcrProtocolHost",
						"recvConfirm frame number dose not match, peerPackNo:" + peerPackNo
								+ ", continue..");
				continue;
			}
			return buf.data[0];
		}
	}

	/**
	 * Wraps one chunk as a frame with the current packNo and frameNo and sends it up to three
	 * times. Returns 0 on ACK, and 1 after a resync, which tells sendPack to restart the package.
	 * A NAK or a receive, format or checksum error uses up one attempt and resends; once all three
	 * are used, ERR_PROTO_RECV is thrown.
	 */
	private int sendFrame(byte[] data, boolean lastFlag) throws ProtoException {
		if (!isConnected()) {
			Logger.error("EcrProtocolHost", "sendFrame isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}

		Logger.info("EcrProtocolHost", "sendFrame try to send package " + packNo + " frame "
				+ frameNo);
		// Frame length is 10 plus the payload: 8 head bytes, the check byte and the terminator.
		// With 5 data bytes the check byte lands at index 13 and the terminator at 14.
		byte[] tempData = new byte[10 + data.length];
		tempData[0] = stxByte;
		tempData[1] = frameType;
		tempData[2] = (byte) (packNo >> 8);
		tempData[3] = (byte) (packNo);
		tempData[4] = (byte) (frameNo >> 8);
		tempData[5] = (byte) (frameNo);
		tempData[6] = (byte) (data.length >> 8);
		tempData[7] = (byte) (data.length);
		System.arraycopy(data, 0, tempData, 8, data.length);
		tempData[8 + data.length] = calcLrc(tempData, 0, 8 + data.length);
		if (lastFlag) {
			tempData[9 + data.length] = etxByte;
		} else {
			tempData[9 + data.length] = etbByte;
		}
		Logger.info("EcrProtocolHost", "sendFrame current frame data: " + ByteUtils.toHex(tempData));
		for (int attempt = 1; attempt <= 3; attempt++) {
			try {
				// Resetting before each send drops leftover input, so recvConfirm reads only what
				// arrives after this send.
				channel.reset();
				if (attempt > 1) {
					Logger.info("EcrProtocolHost", "sendFrame re-sending data... countdown:"
							+ (attempt + 1));
				} else {
					Logger.info("EcrProtocolHost", "sendFrame sending data...");
				}
				channel.send(tempData);
				Logger.info("EcrProtocolHost", "sendFrame waiting for resp ACK/NAK...");
				byte respCode = recvConfirm(frameNo);// waiting for ACK/NAK or timeout

				if (respCode == ackByte) {
					Logger.info("EcrProtocolHost", "sendFrame has recved ACK, send package: "
							+ packNo + " frame: " + frameNo + " sucess");
					return 0;
				} else if (respCode == nakByte) {
					Logger.info("EcrProtocolHost", "sendFrame recved NAK, resend frame:" + frameNo
							+ ", continue...");
					continue;
				} else if (respCode == 0) {
					Logger.error("EcrProtocolHost", "sendFrame recved NAK, need sync:" + frameNo
							+ ", continue...");
					// A sync error thrown by synWithSlave here is caught below and rethrown as
					// ERR_PROTO_SEND.
					synWithSlave();
					return 1;
				}
			} catch (ProtoException e) {
				// Cancel and sync failures end the send at once as ERR_PROTO_SEND instead of using
				// up the remaining attempts.
				if (e.getExceptionCode() == ProtoException.ERR_PROTO_CANCEL) {
					throw new ProtoException(ProtoException.ERR_PROTO_SEND);
				}

				if (e.getExceptionCode() == ProtoException.ERR_PROTO_SYNC) {
					throw new ProtoException(ProtoException.ERR_PROTO_SEND);
				}

				Logger.warn("EcrProtocolHost", "sendFrame EcrProtocolException: "
						+ e.getLocalizedMessage());
				Logger.warn(
						"EcrProtocolHost",
						"sendFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
			}
		}
		Logger.warn("EcrProtocolHost", "sendFrame retry recv frame fail");
		throw new ProtoException(ProtoException.ERR_PROTO_RECV);
	}

	/**
	 * Sends one whole package: it syncs first if the sizes are unknown, then splits data into
	 * frameSize chunks sent in order. Empty data sends nothing. When sendFrame reports a resync,
	 * idx and frameNo go back to 0 and the package is resent from its first frame under the packNo
	 * the sync set.
	 */
	private void sendPack(byte[] data) throws ProtoException {
		if (!isConnected()) {
			Logger.error("EcrProtocolHost", "sendPack isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
		Logger.debug("EcrProtocolHost", "begin sendPack  this.packSize=" + packSize
				+ ", this.packNo=" + packNo + ", this.frameSize=" + frameSize);
		if (packSize <= 0 || frameSize <= 0) {
			synWithSlave();
		}
		Logger.debug("EcrProtocolHost", "begin sendPack  sendData.length=" + data.length);
		if (data.length > packSize) {
			throw new ProtoException(ProtoException.ERR_PROTO_PACKAGE_TOO_LONG);
		}
		frameNo = 0;// frame index reset to 0, will start with 1
		Logger.info("EcrProtocolHost", "sendPack begin send data");
		// Ceiling division, used only for the log. For example, 1000 bytes with frameSize 256
		// gives 4 frames of 256, 256, 256 and 232 bytes.
		int totalFrame = ((data.length + frameSize - 1)) / frameSize;
		Logger.info("EcrProtocolHost", "sendPack this package include : " + totalFrame + " frame");
		int idx = 0;
		boolean lastFlag = false;
		while (idx < data.length) {
			int rspCode = 0;
			frameNo++;
			byte[] tempData;
			// The strict less-than makes a remainder that exactly fills a frame the last one. For
			// example, 512 bytes with frameSize 256 sends frame 1 with ETB and frame 2 with ETX.
			if (idx + frameSize < data.length) {
				tempData = new byte[frameSize];
				System.arraycopy(data, idx, tempData, 0, frameSize);
				idx += frameSize;
				lastFlag = false;
			} else {
				Logger.info("EcrProtocolHost", "sendPack last remain bytes = " + (data.length - idx));
				tempData = new byte[(data.length - idx)];
				System.arraycopy(data, idx, tempData, 0, (data.length - idx));
				idx += (data.length - idx);
				lastFlag = true;
			}

			rspCode = sendFrame(tempData, lastFlag);
			if (rspCode == 0) {
				if (lastFlag) {// all data sent success
					Logger.info("EcrProtocolHost", "sendPack send package: " + packNo
							+ " success");
					return;
				}
			} else if (rspCode == 1) {// sync was redone, resend the whole package
				Logger.debug("EcrProtocolHost", "sendPack try resend whole package");
				idx = 0;
				frameNo = 0;
			}
		}
	}

	/**
	 * Answers a report with a frame of package 3, frame 1 and the handler's reply, then waits for
	 * a confirm of frame 1. Each of three rounds keeps resending for about 500 ms of wall time;
	 * since recvConfirm blocks, the deadline is checked only between sends. ACK ends it, a
	 * returned 0 syncs and ends it, and a NAK or recoverable error sends again.
	 */
	private void sendReportRespFrame(byte[] data) throws ProtoException {
		if (isConnected()) {
			Logger.debug("EcrProtocolHost", "sendReportRespFrame try to send package " + packNo
					+ " frame " + frameNo);
			byte[] tempData = new byte[10 + data.length];
			tempData[0] = stxByte;
			tempData[1] = frameType;
			tempData[2] = 0;
			tempData[3] = 3;
			tempData[4] = 0;
			tempData[5] = 1;
			tempData[6] = (byte) (data.length >> 8);
			tempData[7] = (byte) (data.length);
			System.arraycopy(data, 0, tempData, 8, data.length);
			tempData[8 + data.length] = calcLrc(tempData, 0, 8 + data.length);
			tempData[9 + data.length] = etxByte;
			for (int i = 0; i < 3; i++) {
				long recvSynRspTimeout = System.currentTimeMillis() + 500;
				while (System.currentTimeMillis() <= recvSynRspTimeout) {
					try {
						channel.send(tempData);
						Logger.info("EcrProtocolHost",
								"sendReportRespFrame waiting for resp ACK/NAK...");
						byte respCode = recvConfirm(1);// waiting for ACK/NAK of frame 1 or timeout

						if (respCode == ackByte) {
							Logger.info("EcrProtocolHost",
									"sendReportRespFrame has received ACK, send package: "
											+ packNo + " frame: " + frameNo + " sucess");
							return;
						} else if (respCode == nakByte) {
							Logger.info("EcrProtocolHost", "sendReportRespFrame received NAK, resend frame:"
									+ frameNo + ", continue...");
						} else if (respCode == 0) {
							synWithSlave();
							return;
						}
					} catch (ProtoException e) {

						if (e.getExceptionCode() == ProtoException.ERR_PROTO_CANCEL) {
							throw new ProtoException(ProtoException.ERR_PROTO_SEND);
						}

						if (e.getExceptionCode() == ProtoException.ERR_PROTO_SYNC) {
							throw new ProtoException(ProtoException.ERR_PROTO_SEND);
						}

						Logger.warn("EcrProtocolHost", "sendReportRespFrame EcrProtocolException: "
								+ e.getLocalizedMessage());
						Logger.warn(
								"EcrProtocolHost",
								"sendReportRespFrame recvMsg error (timeout(recv nothing,not enough data), data format error, lrc check error), try resend fram");
					}
					Logger.debug("EcrProtocolHost", "loop recv ack after send report rsp");
				}
			}
			Logger.warn("EcrProtocolHost", "sendReportRespFrame retry recv frame fail");
			throw new ProtoException(ProtoException.ERR_PROTO_RECV);
		} else {
			Logger.error("EcrProtocolHost", "sendReportRespFrame isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
	}

	/**
	 * Reads frames until the expected frame of the current package arrives, then acknowledges it
	 * and fills data. Discarded control frames and NAKed bad frames each use one of three
	 * attempts, but report frames do not. Out-of-step numbering triggers a sync and
	 * ERR_PROTO_RECV, and other receive errors are rethrown.
	 */
	private void recvDataFrame(ChunkResult data) throws ProtoException {
		if (!isConnected()) {
			Logger.error("EcrProtocolHost", "recvDataFram isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}

		Logger.debug("EcrProtocolHost", "recvDataFrame try to recv package: " + packNo + " frame: "
				+ frameNo);
		FrameBuffer buf = new FrameBuffer();
		for (int i = 0; i < 3; i++) {
			try {
				recvFrame(buf);
				// Data package numbers run up to 65535, so the number is read unsigned.
				int peerPackNo = ByteUtils.readShort(buf.head, 2) & 0xFFFF;
				short peerFrameNo = ByteUtils.readShort(buf.head, 4);
				Logger.info("EcrProtocolHost", "recvDataFrame peerPackNo = " + peerPackNo);
				Logger.info("EcrProtocolHost", "recvDataFrame peerFrameNo = " + peerFrameNo);

				Logger.info("EcrProtocolHost", "recvDataFrame this.packNo = " + packNo);
				Logger.info("EcrProtocolHost", "recvDataFrame this.frameNo = " + frameNo);

				// Without a handler a report frame is not answered here; its package number 3 is
				// below 1000, so it is discarded as a control frame further down.
				if (reportHandler != null && peerPackNo == 3) { // it means this
																// frame is a
																// report frame
					Logger.info("EcrProtocolHost",
							"recvDataFrame has received reported frame");
					sendConfirmFrame(1, ackByte);
					// The confirm of the report goes out first, then the handler's reply, which
					// sendReportRespFrame resends until it is acknowledged or a sync ends it.
					sendReportRespFrame(reportHandler.process(buf.data));
					i--; // a report frame does not count as an attempt
					continue;
				}

				if (peerPackNo == 2) {// the latest recv frame is a out of step
										// frame, request a sync
					Logger.info("EcrProtocolHost",
							"recvDataFrame, received out step frame, request to sync...");
					// The sync goes through sendSynFrame, which sets packNo to 1000 and frameNo
					// to 1, so the checks below compare against those values. Package 2 is below
					// 1000, so the frame is then discarded as a control frame.
					synWithSlave(); // do sync
				}

				if (peerPackNo < 1000) {// it is a control frame
					Logger.info("EcrProtocolHost",
							"recvDataFrame, received control frame, discard, continue recv data frame");
					continue;
				}

				// A data frame must carry the current packNo and either the expected frameNo or
				// the one just before it. Any other numbering ends the receive after a sync.
				if (peerPackNo != packNo) { // peer package number is not the
												// same as current
												// package number
					Logger.info("EcrProtocolHost",
							"recvDataFrame outof step, request do sync, then terminate recv");
					synWithSlave();
					throw new ProtoException(ProtoException.ERR_PROTO_RECV);
				} else if ((peerFrameNo == frameNo) || (peerFrameNo == frameNo - 1)) {
					// normal
				} else {
					Logger.info("EcrProtocolHost",
							"recvDataFrame outof step, request do sync, then terminate recv");
					synWithSlave();// take the same action just like above
					throw new ProtoException(ProtoException.ERR_PROTO_RECV);
				}

				if (peerFrameNo == frameNo - 1) {// it's previous frame, just
													// confirm
													// it, continue to recv
													// current frame
					Logger.info("EcrProtocolHost",
							"recvDataFrame it is previous frame, discard, send ACK and continue to recv...");
					sendConfirmFrame(frameNo, ackByte);
					continue;
				}

				Logger.info("EcrProtocolHost", "recvDataFrame recv package: " + packNo + " frame: "
						+ frameNo + " success");
				// The ACK goes out before the data is handed back, under the frameNo that recvPack
				// raised for this frame.
				sendConfirmFrame(frameNo, ackByte);
				data.data = buf.data;
				// recvFrame accepted only ETB or ETX as the terminator, so one of these two
				// branches always sets hasMore.
				if (buf.tail[1] == etbByte) {// there is other frame
					Logger.debug("EcrProtocolHost",
							"recvDataFrame has next frame, continue to recv next frame");
					data.hasMore = true;
				} else if (buf.tail[1] == etxByte) {
					Logger.debug("EcrProtocolHost", "recvDataFrame last frame");
					data.hasMore = false;
				}
				return;
			} catch (ProtoException e) {
				Logger.warn("EcrProtocolHost", "recvDataFrame, e:" + e);

				// Only format and checksum errors, after which recvFrame has already flushed the
				// input, get a NAK and another try. A short read or a lost connection leaves the
				// loop at once.
				if (e.getExceptionCode() == ProtoException.ERR_PROTO_CHECKSUM
						|| e.getExceptionCode() == ProtoException.ERR_PROTO_DATA_FORMAT) {
					Logger.warn("EcrProtocolHost",
							"recvDataFrame LRC error, send NAK, continue recv...");
					sendConfirmFrame(frameNo, nakByte);
					continue;
				}
				Logger.warn("EcrProtocolHost", "recvDataFrame EcrProtocolException: "
						+ e.getMessage());
				throw e;
			}
		}

		Logger.warn("EcrProtocolHost", "recvDataFrame retry recv frame fail");
		throw new ProtoException(ProtoException.ERR_PROTO_RECV);
	}

	/**
	 * Collects one package by calling recvDataFrame once per frame and appending payloads in
	 * arrival order until a frame ends in ETX. Unlike sendPack, it does no sync first, so it
	 * relies on packNo already matching the peer.
	 */
	private byte[] recvPack() throws ProtoException {
		if (!isConnected()) {
			Logger.error("EcrProtocolHost", "recvPack isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
		Logger.debug("EcrProtocolHost", "recvPack begin to recv data");
		// receive data until whole package arrived

		ChunkResult chunk = new ChunkResult();
		chunk.hasMore = true;

		frameNo = 0; // frame index reset to 0, will start with 1. Caution :
						// the very beginning value is 0

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		while (chunk.hasMore) {
			frameNo++;
			recvDataFrame(chunk);
			try {
				// ByteArrayOutputStream.write(byte[]) is inherited from OutputStream, which
				// declares IOException, so the catch is needed to compile.
				os.write(chunk.data);
			} catch (IOException e) {
				Logger.warn("EcrProtocolHost", "recvPack IOException：" + e);
			}
		}
		// The package number moves on only after a whole package has been received. It returns to
		// 1000 once it passes 65535, the largest number a frame carries.
		packNo++; // update package number
		if (packNo > 0xFFFF) {
			Logger.warn("EcrProtocolHost", "recvPack reset currentPageNum");
			packNo = 1000;
		}
		byte[] ret = os.toByteArray();
		Logger.info("EcrProtocolHost", "recvPack ++++++++++++++++++Received Package++++++++++++++++++++");
		Logger.info("EcrProtocolHost", "recvPack total len: " + ret.length);
		Logger.info("EcrProtocolHost", "recvPack received data : " + ByteUtils.toHex(ret));
		Logger.info("EcrProtocolHost", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		return ret;
	}

	/**
	 * Cancel request: package 4, frame 1, no payload, 10 bytes long like the sync request.
	 */
	private void sendCancelFrame() throws ProtoException {
		if (isConnected()) {
			Logger.info("EcrProtocolHost", "sendCancelFrame req");
			byte[] cancelData = new byte[10];
			cancelData[0] = stxByte;
			cancelData[1] = frameType;
			cancelData[2] = 0;
			cancelData[3] = 4; // Cancel code
			cancelData[4] = 0;
			cancelData[5] = 1;
			cancelData[6] = 0;
			cancelData[7] = 0;
			cancelData[8] = calcLrc(cancelData, 0, 8);
			cancelData[9] = etxByte;

			Logger.info("EcrProtocolHost",
					"sendCancelFrame cancelData = " + ByteUtils.toHex(cancelData));
			channel.send(cancelData);
		} else {
			Logger.error("EcrProtocolHost", "sendCancelFrame isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
	}

	/**
	 * Sends the cancel frame, trying up to three times, but waits for no confirm. Success only
	 * means the channel accepted the bytes; three failures throw ERR_PROTO_SYNC.
	 */
	private void sendCancelPack() throws ProtoException {
		if (isConnected()) {
			Logger.debug("EcrProtocolHost", "start sendCancelPack");
			for (int i = 0; i < 3; i++) {
				try {
					sendCancelFrame();
					Logger.error("EcrProtocolHost", "sendCancelPack send cancel frame,success");
					return;
				} catch (ProtoException e) {
					Logger.warn("EcrProtocolHost", "sendCancelPack EcrProtocolException: "
							+ e.getMessage() + "continue do cancel...");
					Logger.warn("EcrProtocolHost", "the " + (i + 1) + " times to cancel");
				}
			}

			Logger.error("EcrProtocolHost", "sendCancelPack try to do  cancel,failed");

			throw new ProtoException(ProtoException.ERR_PROTO_SYNC);
		} else {
			Logger.error("EcrProtocolHost", "sendCancelPack isConnect false");
			throw new ProtoException(ProtoException.ERR_PROTO_CONN);
		}
	}

	/**
	 * sendData and receivePack lock the instance because both update packNo and frameNo, so only
	 * one package moves at a time.
	 */
	synchronized public void sendData(byte[] data) throws ProtoException {
		sendPack(data);
	}

	synchronized public byte[] receivePack() throws ProtoException {
		return recvPack();
	}

	/**
	 * Not synchronized, so a cancel can be sent while another thread is inside sendData or
	 * receivePack.
	 */
	public void cancel() throws ProtoException {
		sendCancelPack();
	}
	
	/**
	 * Returns -1 until a sync succeeds, and again after a failed sync.
	 */
	public int getPackSize() {
		return packSize;
	}
}
