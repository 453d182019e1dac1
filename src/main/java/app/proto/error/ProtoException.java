/*
 * Checked exception that carries only an integer code, with negative constants grouping general
 * errors (-1, -2) and protocol errors (-100 to -110).
 */
package app.proto.error;

public class ProtoException extends Exception
{
	private static final long	serialVersionUID			= 1046731546738105203L;

	public static final int		ERR_GENERAL					= -1;
	public static final int		ERR_ARG						= -2;

	public static final int		ERR_PROTO_CONN				= -100;
	public static final int		ERR_PROTO_SEND				= -101;
	public static final int		ERR_PROTO_RECV				= -102;
	public static final int		ERR_PROTO_PACKAGE_TOO_LONG	= -103;
	public static final int		ERR_PROTO_NO_ENOUGH_DATA	= -104;
	public static final int		ERR_PROTO_CHECKSUM			= -105;
	public static final int		ERR_PROTO_DATA_FORMAT		= -106;
	public static final int		ERR_PROTO_NAKED				= -107;
	public static final int		ERR_PROTO_SYNC				= -108;
	public static final int		ERR_PROTO_NOT_CONFIRM		= -109;
	public static final int		ERR_PROTO_CANCEL			= -110;

	/**
	 * Set only by the constructor; no message is passed to the Exception superclass, so getMessage
	 * returns null.
	 */
	private int					exceptionCode;

	public ProtoException(int exceptionCode)
	{
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode()
	{
		return this.exceptionCode;
	}
}
