/*
 * Keeps one client per process that binds to a remote Android service and exchanges command frames
 * with it. connect starts the service's activity, retries bindService, waits for the connection
 * callback to set the remote interface, registers the report callback and sends the connect
 * command; disconnect sends the disconnect command and unbinds. Each command goes through
 * sendCommand, which runs exchangeFrame on a single worker thread with a bounded wait, and
 * exchangeFrame frames the payload, calls the service and checks the reply's length and XOR byte.
 * Reports pushed by the service go to whichever listener was set last.
 */
package app.bft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.aidl.ClientInfo;
import com.tortebex.calderio.aidl.ICaldeRio;
import com.tortebex.calderio.aidl.IRemoteReportListener;
import com.tortebex.calderio.listener.IReportListener;
import com.tortebex.calderio.listener.IReportStatusListener;
import com.tortebex.calderio.util.CaldeRioUtils;
import com.tortebex.calderio.util.CaldeRioLogger;
import com.tortebex.calderio.util.ReportStatusHandler;

import app.command.CommandFrame;
import app.command.CommandInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * communication management, encapsulate aidl
 */
public class CaldeRioClient {

    /**
     * Kept for the life of the singleton; only the context passed to the first getInstance call is
     * ever used.
     */
    private final Context context;

    /**
     * Null until the connection callback delivers the interface, and cleared on disconnection or
     * unbinding; exchangeFrame does not check it and relies on sendCommand having done so.
     */
    private ICaldeRio service;
    private final ClientInfo clientInfo;

    /**
     * Single thread mode, used for calling service.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();


    private CaldeRioClient(Context context) {
        this.context = context;

        this.clientInfo = new ClientInfo();
        clientInfo.setPackageName(context.getPackageName());

        clientInfo.setAppName(context.getPackageName());
    }


    private static CaldeRioClient instance;

    /**
     * The first null check takes no lock; createInstance checks again under the class lock so two
     * racing first calls still build one client.
     */
    public static CaldeRioClient getInstance(Context context) {

        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }

    private static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new CaldeRioClient(context);
        }
    }

    private ServiceConnection serviceConnection;

    /**
     * unbind service and drop the remote interface
     */
    private void unbindService() {
        // Unbind errors are only logged so that the fields below are still cleared.
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                CaldeRioLogger.logException(e);
            }

            serviceConnection = null;
        }


        // Cleared even when no connection was held, so later calls see the client as unbound.
        service = null;
    }

    /**
     * register status callback
     */
    private void refreshCallback() {
        // Does nothing while unbound or when the binder has died; the same callback object is
        // registered every time.
        if (service != null && service.asBinder().isBinderAlive()) {

            try {
                service.registerListener(reportCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * receive callback
     */
    private IReportListener reportListener;
    private IReportStatusListener reportStatusListener;
    /**
     * Runs when the service pushes a report, and the returned bytes go back to the service as the
     * reply. The setters keep at most one listener non-null, and with none set an empty array is
     * returned.
     */
    IRemoteReportListener reportCallback = new IRemoteReportListener.Stub() {
        @Override
        public byte[] onReceive(byte[] data) {
            if (data != null) {
                CaldeRioLogger.info("onReportData pos reported:" + new String(data));
            }
            if (reportListener != null) {
                return reportListener.onReport(data);
            } else if (reportStatusListener != null) {
                return ReportStatusHandler.dispatchReport(reportStatusListener, data);
            } else {
                return new byte[0];
            }
        }
    };

    /**
     * send command and receive response data on service
     *
     * @param cmd {@link CommandFrame}
     * @return response data in service
     */
    private CommandFrame exchangeFrame(CommandFrame cmd) {
        // Returned with no data on every failure path: empty command, failed remote call, short
        // reply, length mismatch or bad check byte.
        CommandFrame recvData = new CommandFrame();

        byte[] data = cmd.getData();
        if (data != null && data.length > 0) {
            CaldeRioLogger.info("sendValue:" + Convert.bcdToStr(data));
            byte[] sendData = CaldeRioUtils.buildFrame(data);

            byte[] result = null;

            try {
                result = service.exchangeData(clientInfo, sendData);
            } catch (RemoteException e) {
                e.printStackTrace(); // just catch
            }

            // A reply needs the 2 length bytes, the 1 check byte and a payload, so 3 bytes or
            // fewer is rejected.
            if (result == null || result.length <= 3) {
                return recvData;
            }
            // parse: 2 bytes length, data, 1 byte xor check
            byte[] length = {result[0], result[1]};
            short len = Convert.shortFromByteArray(length, 0, Convert.EEndian.BIG_ENDIAN);

            byte[] rspData = new byte[result.length - 2 - 1];
            System.arraycopy(result, 2, rspData, 0, result.length - 3);

            // The check is the XOR of both length bytes and every payload byte. Example: reply 00
            // 02 AA BB 13 gives len 2, payload AA BB and check 00^02^AA^BB = 13, which matches the
            // last byte.
            byte check = (byte) (length[0] ^ length[1]);
            for (int i = 0; i < rspData.length; i++) {
                check ^= rspData[i];
            }

            byte recvCheck = result[result.length - 1];

            // A length field that disagrees with the bytes actually received, or a wrong check
            // byte, drops the whole reply.
            if (len != rspData.length || check != recvCheck) {
                return recvData;
            } else {
                CaldeRioLogger.info("recvValue:" + Convert.bcdToStr(rspData));
                recvData.setData(rspData);
            }
        }

        return recvData;
    }

    private class BoundServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CaldeRioClient.this.service = ICaldeRio.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CaldeRioClient.this.service = null;
        }
    }

    /**
     * bind and connect service
     *
     * @param timeoutMillis connect timeout in millisecond
     * @return error code for connected
     */
    public int connect(int timeoutMillis) {
        // 9002 is returned whenever the service intent cannot be resolved, binding keeps failing
        // or the time budget runs out.
        int ret = 9002;

        //check package
        Intent serviceIntent = CaldeRioUtils.resolveServiceIntent(context, "com.pax.easylinkserver.EasyService");
        if (serviceIntent == null) {
            return ret;
        }

        // start and run service
        Intent intent = new Intent();
        intent.setClassName("com.pax.easylinkserver", "com.pax.easylinkserver.service.ServiceActivity");
        // Needed because the context may not be an activity, and starting an activity from any
        // other context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // bind service
        serviceConnection = new BoundServiceConnection();

        final long start = System.currentTimeMillis();
        boolean connected = false;
        long currTime;
        while (true) {
            connected = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            currTime = System.currentTimeMillis();
            // The clock is checked after each attempt, so at least one bind is tried and the loop
            // can overrun the budget by up to one sleep.
            if (connected || (currTime - start > timeoutMillis)) {
                break;
            }
            // wait 1s and try again.
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                CaldeRioLogger.errorWithCause("", e);
            }
        }

        // The bind time is charged to the budget: with 10000 ms and a bind that took 1200 ms, the
        // wait for the interface gets 8800 ms.
        timeoutMillis -= (currTime - start);

        boolean bindSuccess;
        final long beforeTime = System.currentTimeMillis();
        long afterTime;
        while (true) {
            bindSuccess = true;
            afterTime = System.currentTimeMillis();
            if (afterTime - beforeTime <= timeoutMillis) {
                // make sure bind the service
                if (service != null) {

                    // What is left goes to the connect command: waiting 1500 of 8800 ms leaves
                    // 7300 ms, which sendCommand stretches by its fixed margin.
                    timeoutMillis -= (afterTime - beforeTime);

                    if (timeoutMillis < 0) {
                        ret = 9002;
                        break;
                    }

                    if (connected && service != null) {
                        // a report listener set before the bind is registered now
                        refreshCallback();
                        final CommandInfo commandInfo = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_CONNECT);
                        CommandFrame recvValue = sendCommand(new CommandFrame(commandInfo.getGroup(), commandInfo.getCode()), timeoutMillis);
                        if (recvValue == null) {
                            ret = 9006;
                        } else {
                            ret = recvValue.getErrorCode();
                            // On 1005 the client disconnects and unbinds at once, yet 1005 is
                            // still the code returned.
                            if (ret == 1005) {
                                disconnect();
                            }
                        }
                    }

                    break;
                } else {
                    // wait 0.5s and try again.
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        CaldeRioLogger.error(e.toString());
                    }
                }
            } else {
                // timeout
                bindSuccess = false;
                break;
            }

        }

        if (bindSuccess) {
            return ret;

        } else {
            return 9002;
        }
    }

    /**
     * detect the device connected or not
     *
     * @return true if connected; otherwise, false
     */
    public boolean isConnected() {
        boolean isConnected = false;
        // Asks the service whether this client is registered; a dead binder or any exception
        // counts as not connected.
        if (service != null && service.asBinder().isBinderAlive()) {
            try {
                isConnected = service.checkClient(clientInfo);
            } catch (Exception e) {
                CaldeRioLogger.errorWithCause("", e);
            }
        }
        return isConnected;
    }

    /**
     * send disconnect command and unbind service
     */
    public int disconnect() {
        // When not connected the client still unbinds and returns 9004 without sending anything.
        if (!(isConnected())) {
            unbindService();
            return 9004;
        }

        // logout
        final CommandInfo commandInfo = CommandInfo.getCommands().get(CommandInfo.CommandId.CMD_COMM_DISCONNECT);
        // sendCommand always returns a frame, so its error code can be read even when the exchange
        // fails; unbinding happens whatever that code is.
        CommandFrame recvValue = sendCommand(new CommandFrame(commandInfo.getGroup(), commandInfo.getCode()), 5000);
        unbindService();
        return recvValue.getErrorCode();
    }

    /**
     * shutdown service
     */
    public int resetService() {
        if ((service != null) && service.asBinder().isBinderAlive()) {
            try {
                service.shutdown();
            } catch (RemoteException e) {
                e.printStackTrace(); // just catch
            }
        }

        return 0;
    }

    public void setReportStatusListener(IReportStatusListener reportListener) {
        // Clearing the other listener makes the report callback use the status handler; passing
        // null leaves both unset, so reports get an empty reply.
        this.reportListener = null;
        this.reportStatusListener = reportListener;
        refreshCallback();
    }

    /**
     * register report listener
     *
     * @param reportListener {@link IReportListener}
     */
    public void setReportListener(IReportListener reportListener) {
        this.reportListener = reportListener;
        this.reportStatusListener = null;
        refreshCallback();
    }

    /**
     * unregister report listener
     */
    public void unregisterReportCallback() {
        // The listener fields are kept, so a later setter call or connect registers the callback
        // again.
        if (service != null && service.asBinder().isBinderAlive()) {
            try {
                service.unregisterListener(reportCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks run in order: an unbound service gives 9004 before a null frame gives 9001. Otherwise
     * the exchange runs on the worker and this thread blocks for the result.
     */
    public CommandFrame sendCommand(final CommandFrame frame, long timeout) {

        CommandFrame recvValue = new CommandFrame();

        if (service == null || !service.asBinder().isBinderAlive()) {
            recvValue.setErrorCode(9004);
        } else if (frame == null) {
            recvValue.setErrorCode(9001);
        } else {

            // non block call
            FutureTask<CommandFrame> future = new FutureTask<>(new Callable<CommandFrame>() {
                @Override
                public CommandFrame call() {
                    return exchangeFrame(frame);
                }
            });

            executor.execute(future);

            try {
                // A fixed 150000 ms margin is added, so a 5000 ms timeout waits up to 155000 ms.
                final long dynamicTimeout = timeout + 150000L;
                recvValue = future.get(dynamicTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                CaldeRioLogger.error(e.toString());
                // Cancelling with interrupt stops a task still queued from running later and
                // interrupts one already running; the caller gets 3007.
                future.cancel(true);
                recvValue = new CommandFrame();
                recvValue.setErrorCode(3007);
            }
        }


        return recvValue;
    }
}
