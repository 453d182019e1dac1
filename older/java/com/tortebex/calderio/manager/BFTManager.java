/*
 * Runs one request and reply exchange through an ECR protocol host. The request is packed from
 * dataSend and logged, the given timeout is applied to comm for both sending and receiving, and
 * then the request is sent and the reply read. Null is returned only for a null argument or a
 * request that packs to null.
 */
package com.tortebex.calderio.manager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.utils.impl.Convert;
import com.tortebex.calderio.protocol.DataFormat;
import com.tortebex.calderio.util.LogUtils;

import pax.ecr.protocol.api.EcrProtocolHost;
import pax.ecr.protocol.exception.EcrProtocolException;

public class BFTManager {
	public static DataFormat dataSendAndReceive(IComm comm, EcrProtocolHost mEcrProtocolHost, DataFormat dataSend, int timeout){
		if(mEcrProtocolHost==null || dataSend==null || comm==null){
			return null;
		}
		byte[] sendValue = dataSend.packReqBytes();
		if(sendValue==null){
			return null;
		}
		LogUtils.i("BFTManager"+",sendValue:"+ Convert.bcdToStr(sendValue));
		comm.setSendTimeout(timeout);
		comm.setRecvTimeout(timeout);
		boolean isSendSucc = false;
		byte[] recvValue = null;
		try {
			mEcrProtocolHost.send(sendValue);
			isSendSucc = true;
			LogUtils.i("BFTManager"+",isSendSucc="+isSendSucc);
			recvValue = mEcrProtocolHost.recv();
			LogUtils.i("BFTManager"+",recvValue.length:"+recvValue.length);
		} catch (EcrProtocolException e) {
			LogUtils.e("code:"+e.getExceptionCode()+"\n message:"+e.getMessage()+"\n cause:"+e.getCause());
		}
		if(recvValue!=null){
			LogUtils.i("BFTManager"+",recvValue:"+Convert.bcdToStr(recvValue));
		}
		// A protocol exception still yields a DataFormat here, with null response data, so callers
		// must check the reply bytes as well as the return value.
		DataFormat dataRecv = new DataFormat();
		dataRecv.setRspData(recvValue);
		return dataRecv;
	}
}
