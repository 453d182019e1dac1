/*
 * Sends one command frame through a ProtocolHost and waits for one response packet, both under a
 * single deadline set from the timeout. Sending is retried until it succeeds, the deadline passes
 * or a connection error stops it, and only a successful send leads on to the receive loop. The
 * deadline, the abort flag and the last error are static, so extendTimeout and cancel, called from
 * another thread, act on the exchange in progress.
 */
package app.bft;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.util.CaldeRioLogger;

import app.codec.ProtocolHost;
import app.command.CommandFrame;
import app.proto.error.ProtoException;

public class BftManager {

    private static volatile long deadline;
    private static volatile boolean aborted;
    private static volatile int lastError = ProtoException.ERR_GENERAL;

    /**
     * packet send and receive
     *
     * @param comm      {@link IComm}
     * @param protocol  {@link ProtocolHost}
     * @param sendValue value to send
     * @param timeoutMs send and receive timeout in milliseconds
     * @return return result code or response value to caller
     */
    public static CommandFrame sendAndReceive(IComm comm, ProtocolHost protocol, CommandFrame sendValue, int timeoutMs) {

        // Missing inputs give null rather than a frame with an error code, so callers must check
        // for null before reading the result.
        if (protocol == null || sendValue == null || comm == null) {
            return null;
        }

        byte[] sendData = sendValue.getData();

        if (sendData == null) {
            return null;
        }
        CaldeRioLogger.info("BFTManager,sendValue:" + Convert.bcdToStr(sendData));
        CaldeRioLogger.info("BFTManager,send cmd timeoutMs:" + timeoutMs);
        deadline = System.currentTimeMillis() + timeoutMs;
        aborted = false;
        boolean success = false;
        comm.setSendTimeout(timeoutMs);
        comm.setRecvTimeout(500);
        while (System.currentTimeMillis() <= deadline) {
            try {
                protocol.sendData(sendData);
                success = true;
                break;
            } catch (ProtoException e) {
                CaldeRioLogger.error(" send cmd failed: error code:" + e.getExceptionCode() + '\n' + " message:" + e.getMessage() + '\n' + " cause:" + e.getCause());

                // any error except -100 is retried until the deadline
                if (e.getExceptionCode() != ProtoException.ERR_PROTO_CONN) {
                    lastError = e.getExceptionCode();
                } else {
                    break;
                }
            }
        }

        CommandFrame recvValue = new CommandFrame();
        if (success) {

            comm.setRecvTimeout(200);
            while (System.currentTimeMillis() <= deadline && !aborted) {
                try {
                    byte[] recv = protocol.receivePack();
                    if (recv != null) {
                        CaldeRioLogger.info("BFTManager,recvValue:" + Convert.bcdToStr(recv));
                    }
                    // A null packet still ends the call: the frame comes back with null data and
                    // no error code set.
                    recvValue.setData(recv);
                    return recvValue;

                } catch (ProtoException e) {

                    lastError = e.getExceptionCode();
                    if (e.getExceptionCode() == ProtoException.ERR_PROTO_CONN) {
                        break;
                    }
                    // After cancel the loop exits at its next check, and the code reported becomes
                    // the cancel code instead of the receive error.
                    if (aborted) {
                        lastError = ProtoException.ERR_PROTO_CANCEL;
                    }
                }
            }
        }

        // Reached when the send never succeeded, the deadline passed, the call was cancelled or a
        // connection error broke the receive loop.
        recvValue.setErrorCode(lastError);

        return recvValue;
    }

    /**
     * Adds whole seconds to the running deadline: extraTime 3 moves it 3000 ms later, and both
     * loops reread it each pass.
     */
    public static void extendTimeout(int extraTime) {
        CaldeRioLogger.debug("update timeout..." + "final timeout :" + deadline + ",extraTime:" + (extraTime * 1000));
        deadline += extraTime * 1000;
    }

    /**
     * Only the receive loop checks this flag, and sendAndReceive clears it when it starts, so a
     * cancel issued before a call has no effect on it.
     */
    public static void cancel() {
        aborted = true;
    }



}
