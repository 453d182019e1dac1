package app.codec;

/**
 * Static helpers that convert byte arrays to hex text and read big-endian integers.
 */
public class ByteUtils
{
	/**
	 * 将一个 byte 数组转换为字符串，每个 byte 使用 2 个 HEX 字符表示。如果 data 为 null，则返回 null。
	 * 
	 * @param data
	 *            byte 数组。
	 * @return 转换后的字符串。
	 */
	public static String toHex(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		char[] hex = HEX_DIGITS;
		StringBuilder builder = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			// Masking with 0xF0 before the unsigned shift keeps a negative byte's sign bits out of
			// the index, so 0xF3 gives "F" then "3".
			builder.append(hex[(b & 0xF0) >>> 4]);
			builder.append(hex[b & 0xF]);
		}
		return builder.toString();
	}

	/**
	 * 读取 4 字节（大端）
	 */
	public static int readInt(byte[] data, int offset)
	{
		// Shifted bytes are sign-extended, so each mask keeps only that byte's eight bits.
		// {0x00,0x00,0x01,0x02} reads as 258, and offset+3 must lie within data.
		return (data[offset + 0] << 24 & 0xFF000000) | (data[offset + 1] << 16 & 0x00FF0000)
				| (data[offset + 2] << 8 & 0x0000FF00) | (data[offset + 3] & 0x000000FF);
	}

	/**
	 * 读取 2 字节（大端）
	 */
	public static short readShort(byte[] data, int offset)
	{
		// {0xFF,0xFE} gives 0xFFFE, which the cast turns into -2.
		return (short) ((data[offset] << 8 & 0xFF00) | (data[offset + 1] & 0x00FF));
	}

	/** HEX 字符表。 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
			'E', 'F' };
}
