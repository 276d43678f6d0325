package cn.com.sellato.utilities;

public class CheckSumUtil {
	/**
	 * The last character is the sum of the others modulo 256.
	 */
	public static boolean doValidate(String reply) {
		int length = reply.length();
		if (length < 2) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < length - 1; i++) {
			sum += reply.charAt(i);
		}
		return reply.charAt(length - 1) == sum % 256;
	}
}
