package app.codec;

/**
 * Must not return null. The returned bytes go back to the peer in one package-3 frame.
 */
public interface ReportHandler {

	/**
	 * 接收数据后处理
	 * @return 响应给下位机的消息报文
	 */
	byte[] process(byte[] data);
}
