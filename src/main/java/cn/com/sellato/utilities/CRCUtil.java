package cn.com.sellato.utilities;

public class CRCUtil {
	/**
	 * CRC-16/XMODEM of the characters taken as bytes, as two characters, high byte first.
	 */
	public static String getCRC(String command) {
		int crc = 0;
		for (int i = 0; i < command.length(); i++) {
			crc ^= (command.charAt(i) & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return "" + raise(crc >> 8) + raise(crc & 0xFF);
	}

	// A CRC byte is kept from looking like a reply's start '(' or its end CR or LF.
	private static char raise(int b) {
		return (char) (b == 0x28 || b == 0x0D || b == 0x0A ? b + 1 : b);
	}

	public static boolean checkCRC(String reply) {
		int length = reply.length();
		return length >= 3 && reply.substring(length - 2).equals(getCRC(reply.substring(0, length - 2)));
	}
}
