package cn.com.sellato.utilities;

public class VolUtil {
	/**
	 * A QWS reply is "(" and its warning flags, each '0' or '1', then at most a two-character CRC.
	 */
	public static boolean isCorrectQWS(String reply) {
		return reply.matches("(?s)\\([01]+.{0,2}");
	}
}
