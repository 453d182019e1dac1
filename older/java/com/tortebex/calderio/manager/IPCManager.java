/*
 * Binds to a remote service over Android IPC and runs framed request and reply exchanges through
 * it. connectServer starts the server activity, retries binding, waits for the service callback to
 * set the proxy, and then sends a connect command within what is left of its timeout.
 * dataSendAndReceive hands each exchange to one shared worker thread, where timeoutTask frames the
 * request and checks the reply. Results come back as int status codes, such as 9004 when no proxy
 * is held.
 */
package com.tortebex.calderio.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.aidl.ClientInfo;
import com.tortebex.calderio.aidl.ICaldeRio;
import com.tortebex.calderio.protocol.Cmd;
import com.tortebex.calderio.protocol.DataFormat;
import com.tortebex.calderio.util.CommonUtils;
import com.tortebex.calderio.util.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IPCManager {
	/**
	 * The single shared instance, built lazily by init; it keeps the Context from the first
	 * getInstance call.
	 */
	private static IPCManager mManager;
	/**
	 * The identity passed with every remote call; both the app id and the package name are this
	 * app's package name.
	 */
	private ClientInfo mClientInfo;

	private static final String SERVER_PACKAGE_NAME = "com.pax.easylinkserver";
	private static final String SERVER_ACTION = "com.pax.easylinkserver.EasyService";
	private static final String SERVER_CLASS_NAME = "com.pax.easylinkserver.service.ServiceActivity";
	private static final int TIMEOUT_DEFAULT = 5000;
	private static final int TIMEOUT_DELAY = 150000;

	/**
	 * The remote proxy is non-null only between onServiceConnected and either the disconnect
	 * callback or closeConnection, and each exchange checks it first.
	 */
	private ICaldeRio iCaldeRio;
	private Context mContext;
	private ServiceConnection connection;

	/**
	 * The executor is static and single-threaded, so exchanges from any caller run one at a time
	 * in submission order.
	 */
	private static ExecutorService executorService = Executors
			.newSingleThreadExecutor();

	private class EasyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iCaldeRio = ICaldeRio.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			iCaldeRio = null;
		}

	}
	private IPCManager(Context context) {
		mContext = context;
		mClientInfo = new ClientInfo();
		mClientInfo.setAppId(context.getPackageName());
		mClientInfo.setPackageName(context.getPackageName());
	}

	/**
	 * The first check is unsynchronized; init checks again under the class lock, so only one
	 * instance is ever built.
	 */
	public static IPCManager getInstance(Context context) {
		if (mManager == null) {
			init(context);
		}
		return mManager;
	}

	private synchronized static void init(Context context) {
		if (mManager == null) {
			mManager = new IPCManager(context);
		}
	}

	/**
	 * The timeout is in milliseconds and covers binding, waiting for the proxy and the connect
	 * command together.
	 */
	public int connectServer(int timeout) {
		int ret = 9002;
		Intent intent = CommonUtils.getExplicitIntent(mContext,
				IPCManager.SERVER_ACTION);
		if (intent == null) {
			return ret;
		}

		Intent intent1 = new Intent();
		intent1.setClassName(IPCManager.SERVER_PACKAGE_NAME,
				IPCManager.SERVER_CLASS_NAME);
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent1);
		connection = new EasyServiceConnection();

		long startOpenTime = System.currentTimeMillis();
		boolean isOpen;
		long now;
		// Retries bindService once per second until it succeeds or the timeout passes.
		do {
			isOpen = mContext
					.bindService(intent, connection, Context.BIND_AUTO_CREATE);

			now = System.currentTimeMillis();
			if (isOpen || now - startOpenTime > timeout) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				LogUtils.e("", e);
			}
		} while (true);

		// This is the budget left for the proxy wait; for example, a 10000 ms timeout with binding
		// done at 2500 ms leaves 7500.
		long remainTime = timeout - (now - startOpenTime);

		long open = System.currentTimeMillis();
		long real;
		// Polls every 500 ms for onServiceConnected to set the proxy and returns 9002 once the
		// remaining budget is spent.
		do {
			real = System.currentTimeMillis();
			if (real - open > remainTime) {
				return 9002;
			}
			if (iCaldeRio != null) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				LogUtils.e(e.toString());
			}
		} while (true);

		// This is the time left for the connect command; for example, 7500 minus a 1200 ms wait
		// leaves 6300.
		long timeout_true = -1;
		try {
			timeout_true = remainTime - (real - open);
		} catch (Exception e) {
			LogUtils.e(e.toString());
		}

		if (timeout_true < 0) {
			return 9002;
		}
		// The connect command is sent only if bindService succeeded; otherwise ret stays at 9002.
		if (isOpen) {
			if (iCaldeRio != null) {
				Cmd connectCmd = (Cmd) Cmd.getCmdTable().get(
						Cmd.Command.CMD_COMM_CONNECT);
				DataFormat dataSend = new DataFormat(connectCmd.getType(),
						connectCmd.getCode());
				DataFormat dataRecv = dataSendAndReceive(dataSend,
						timeout_true);
				if (dataRecv == null) {
					return 9006;
				}
				ret = dataRecv.getStatus();
				// A status of 1005 triggers disconnect, which also unbinds.
				if (ret == 1005) {
					disconnect();
				}
			}
		}
		return ret;
	}

	public boolean isConnected() {
		boolean isConnect = false;
		if (iCaldeRio != null) {
			try {
				isConnect = iCaldeRio.isConnected(mClientInfo);
			} catch (Exception e) {
				isConnect = false;
				LogUtils.e("", e);
			}
		}
		return isConnect;
	}

	/**
	 * If the server does not report this client as connected, it only unbinds and returns 9004.
	 * Otherwise it sends the disconnect command with the 5000 ms default and then unbinds.
	 */
	public int disconnect() {
		if (!isConnected()) {
			closeConnection();
			return 9004;
		}
		Cmd disconnectCmd = (Cmd) Cmd.getCmdTable().get(
				Cmd.Command.CMD_COMM_DISCONNECT);
		DataFormat dataSend = new DataFormat(disconnectCmd.getType(),
				disconnectCmd.getCode());
		DataFormat dataRecv = dataSendAndReceive(dataSend, TIMEOUT_DEFAULT);
		closeConnection();
		return dataRecv.getStatus();
	}

	/**
	 * Unbind errors are logged, and the proxy is cleared in every case, so later exchanges return
	 * 9004.
	 */
	private void closeConnection() {
		if (connection != null) {
			try {
				mContext.unbindService(connection);
			} catch (Exception e) {
				LogUtils.e(e);
			}
			connection = null;
		}
		iCaldeRio = null;
	}

	/**
	 * The worker is given the caller's timeout plus 150000 ms; for example, 5000 becomes 155000.
	 */
	public DataFormat dataSendAndReceive(final DataFormat dataSend,
			long timeout) {
		DataFormat dataFormat = new DataFormat();
		if (iCaldeRio == null) {

			dataFormat.setStatus(9004);
			return dataFormat;
		}
		if (dataSend == null) {
			dataFormat.setStatus(9001);
			return dataFormat;
		}

		FutureTask<DataFormat> futureTask = new FutureTask<DataFormat>(
				new Callable<DataFormat>() {
					@Override
					public DataFormat call() throws Exception {
						return timeoutTask(dataSend);
					}
				});
		executorService.execute(futureTask);
		try {
			dataFormat = futureTask.get(timeout + TIMEOUT_DELAY,
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LogUtils.e(e.toString());
			// Interrupts the worker and returns a fresh DataFormat with status 3007 in place of
			// any result.
			futureTask.cancel(true);
			dataFormat = new DataFormat();
			dataFormat.setStatus(3007);
		}
		return dataFormat;
	}

	/**
	 * Runs on the worker thread. It returns a DataFormat without response data when packing gives
	 * nothing, when the remote call throws, or when the reply fails its checks.
	 */
	private DataFormat timeoutTask(DataFormat dataSend) {
		DataFormat dataRecv = new DataFormat();
		byte[] sendValue = dataSend.packReqBytes();
		if (sendValue != null && sendValue.length > 0) {
			LogUtils.i(Convert.bcdToStr(sendValue));
			byte[] realSendBytes = CommonUtils.getLrcData(sendValue);
			byte[] recvValue = null;
			try {
				recvValue = iCaldeRio.sendAndReceive(mClientInfo,
						realSendBytes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A reply of three bytes or fewer cannot hold the header, the data and the check byte,
			// so it is dropped.
			if (recvValue != null && recvValue.length > 3) {
				// frame: 2-byte big-endian length, data, 1-byte LRC over length and data
				byte[] recvLR = new byte[2];
				System.arraycopy(recvValue, 0, recvLR, 0, 2);
				int recvSourceLen = Convert.shortFromByteArray(recvLR, 0,
						Convert.EEndian.BIG_ENDIAN);

				// The data length is the total minus the 2-byte header and the trailing LRC byte.
				byte[] recvData = new byte[recvValue.length - 2 - 1];
				System.arraycopy(recvValue, 2, recvData, 0,
						recvValue.length - 3);
				byte lrc = (byte) (recvLR[0] ^ recvLR[1]);
				for (byte byData : recvData) {
					lrc = (byte) (lrc ^ byData);
				}
				byte realLrc = recvValue[recvValue.length - 1];
				// Both the declared length and the XOR must match; for example, 00 02 AA BB 13
				// passes because 00^02^AA^BB is 13.
				if (recvSourceLen == recvData.length && lrc == realLrc) {
					LogUtils.i(Convert.bcdToStr(recvData));
					dataRecv.setRspData(recvData);
				}
			}
		}
		return dataRecv;
	}

}
