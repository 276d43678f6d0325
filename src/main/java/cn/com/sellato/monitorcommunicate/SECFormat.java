/*
 * Frames a command with a poll "^P" or set "^S" header, followed by the command's length as three
 * zero-padded digits. It also takes the data out of a "^D" node reply, and returns any reply
 * without that header unchanged. getNodeDataP40 further cuts the data to the length the header
 * states.
 */
package cn.com.sellato.monitorcommunicate;

public class SECFormat {
	public static String addPollHeader(String command) {
		return addHeader("^P", command);
	}

	public static String addSetHeader(String command) {
		return addHeader("^S", command);
	}

	private static String addHeader(String header, String command) {
		return header + String.format("%03d", command.length()) + command;
	}

	// A node reply is "^D", the length of its data as three digits, then the data.
	private static boolean isFramed(String reply) {
		return reply.matches("(?s)\\^D\\d{3}.*");
	}

	public static String getNodeData(String reply) {
		return isFramed(reply) ? reply.substring(5) : reply;
	}

	public static String getNodeDataP40(String reply) {
		if (!isFramed(reply)) {
			return reply;
		}
		int length = Integer.parseInt(reply.substring(2, 5));
		// Example: "^D003abcdef" gives "abc", and a short "^D003ab" gives "ab" without failing.
		return reply.substring(5, Math.min(reply.length(), 5 + length));
	}
}
