/*
 * Drives USBHandler against a USBCommEx whose device "UPS" answers from UPS.properties in a
 * temporary folder, and records every command string sent. Each test writes that file with
 * device() and then checks replies, failure messages, the exact commands sent, CRC and checksum
 * handling, event logging and reopening. The loaded file is kept once read, so device() must run
 * before the first send that should see it.
 */
package cn.com.sellato.monitorcommunicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.sellato.configure.SystemEnv;
import cn.com.sellato.utilities.CRCUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usb.USBCommEx;

public class USBHandlerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Every command handed to the USB layer, in order, with its "\r" and any header; tests count
	 * retries from it.
	 */
	private final List<String> sent = new ArrayList<String>();
	/**
	 * Only the two-argument sendCommand is overridden, but the three-argument one calls it, so P40
	 * sends are recorded too.
	 */
	private final USBHandler handler = new USBHandler(new USBCommEx() {
		@Override
		public String sendCommand(String usbId, String command) {
			sent.add(command);
			return super.sendCommand(usbId, command);
		}
	}, "UPS");

	@Before
	public void useFolder() {
		// usb.devices is read on every send, so each test gets its own device folder.
		System.setProperty("usb.devices", folder.getRoot().getPath());
	}

	/**
	 * Arguments are read as command, reply pairs, and each call replaces UPS.properties.
	 */
	private void device(String... commandsAndReplies) throws IOException {
		Properties device = new Properties();
		for (int i = 0; i < commandsAndReplies.length; i += 2) {
			device.setProperty(commandsAndReplies[i], commandsAndReplies[i + 1]);
		}
		OutputStream out = new FileOutputStream(new File(folder.getRoot(), "UPS.properties"));
		try {
			device.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Passes only when the command throws an IOException with exactly this message, null included;
	 * returning normally fails.
	 */
	private void assertFails(String message, Command command) {
		try {
			command.run();
			fail();
		} catch (IOException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private interface Command {
		void run() throws IOException;
	}

	// Counts the lines of the running program's output that hold the text, up to two.
	private int linesOfMain(String text) throws IOException {
		// Runs USBHandler's main in a separate JVM with the same class path and device folder,
		// merging stderr so stack traces are counted too.
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dusb.devices=" + folder.getRoot(),
				USBHandler.class.getName()).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(main.getInputStream()));
			int seen = 0;
			String line;
			while (seen < 2 && (line = out.readLine()) != null) {
				seen += line.contains(text) ? 1 : 0;
			}
			return seen;
		} finally {
			main.destroy();
		}
	}

	@Test(timeout = 20000)
	public void mainPollsTheFirstDeviceAndGoesOnAfterAFailure() throws Exception {
		// With no device file yet, two exception lines show main keeps polling after a failure.
		assertEquals(2, linesOfMain("java.io.IOException"));
		device("QS", "(230.0 00110000");
		assertEquals(2, linesOfMain("(230.0 00110000"));
	}

	@Test
	public void queryIsSentUpToThreeTimesWhenAReplyIsNeeded() throws Exception {
		device("QMOD", "(L");
		assertEquals("(L", handler.excuteCommand("QMOD", true));
		assertEquals("", handler.excuteCommand("QX", false));
		assertFails("通讯异常", () -> handler.excuteCommand("QX", true));
		// Trace: QMOD once, QX once when no reply is needed, then QX three times before the
		// exception, five sends in all.
		assertEquals(Arrays.asList("QMOD\r", "QX\r", "QX\r", "QX\r", "QX\r"), sent);
	}

	@Test
	public void qwsReplyOfAnotherFormIsSentAgain() throws Exception {
		device("QWS", "(NAK");
		assertFails("通讯异常", () -> handler.excuteCommand("QWS", true));
		// "(NAK" is not a QWS flags reply, so all three sends are used.
		assertEquals(3, sent.size());
	}

	@Test
	public void simpleCommandFailsWithoutMessageAfterThreeSends() throws Exception {
		device("QS", "(230.0");
		assertEquals("(230.0", handler.excuteSimpleCommand("QS"));
		assertFails(null, () -> handler.excuteSimpleCommand("QX"));
		// One send for QS plus three for the unanswered QX makes four.
		assertEquals(4, sent.size());
	}

	@Test
	public void setCommandIsSentAgainOnNak() throws Exception {
		device("^S003PF1", "^D004(ACK", "^S003PF0", "^D004(NAK");
		assertEquals("(ACK", handler.excuteSetCommand("PF1", true));
		assertEquals("(NAK", handler.excuteSetCommand("PF0", true));
		assertFails("通讯异常", () -> handler.excuteSetCommand("PE1", true));
		assertEquals("", handler.excuteSetCommand("PE1", false));
		// PF0's "(NAK" brings a second send yet is still returned; PE1 shows up three times across
		// the failing call and the one needing no reply.
		assertEquals(Arrays.asList("^S003PF1\r", "^S003PF0\r", "^S003PF0\r", "^S003PE1\r", "^S003PE1\r", "^S003PE1\r"), sent);
	}

	@Test
	public void p40CommandsArePaddedAndSimpleOneNeverThrows() throws Exception {
		device("^P005XYZ", "^D003abcdef", "^S005PF1", "^D004(ACK");
		assertEquals("abc", handler.excuteCommandP40("SEC_XYZ", true));
		assertEquals("(ACK", handler.excuteSetCommandP40("SET_PF1", true));
		assertEquals("", handler.excuteSimpleCommandP40("QX"));
		assertEquals("(ACK", handler.excuteSetCommandP40("SET_PF1", false));
		assertEquals(6, sent.size());
	}

	@Test
	public void secCommandGetsPollHeaderAndReplyGivesNodeData() throws Exception {
		device("^P002QS", "^D005hello");
		assertEquals("hello", handler.excuteCommand("SEC_QS", true));
		assertEquals("hello", handler.excuteSimpleCommand("SEC_QS"));
	}

	@Test
	public void goodCrcOrChecksumIsStrippedAndBadOneGivesEmptyReply() throws Exception {
		String crc = CRCUtil.getCRC("QS");
		// QF's reply carries QS's CRC, so it fails the check; of the plain-key replies for
		// checksum mode, the first sum is right and the second is one too high.
		device("QS" + crc, "(230.0" + CRCUtil.getCRC("(230.0"), "QF" + CRCUtil.getCRC("QF"), "(230.0" + crc,
				"QS", "(ACK\u00F7", "QF", "(ACK\u00F8");
		// With CRC on, the command goes out with its CRC and a good reply comes back without it.
		handler.setCrcCheck(true);
		assertEquals("(230.0", handler.excuteCommand("QS", true));
		assertEquals("", handler.excuteSimpleCommand("QF"));
		handler.setCrcCheck(false);
		handler.setCheckSum(true);
		assertEquals("(ACK", handler.excuteCommand("QS", true));
		assertEquals("", handler.excuteCommand("QF", true));
	}

	@Test
	public void testModeWritesEachCommandToEventLog() throws Exception {
		// event.log lives in the working directory, so it is removed first to count only this
		// test's lines.
		File log = new File("event.log");
		log.delete();
		device("QS", "(230.0");
		SystemEnv.IS_TEST_MODE = true;
		try {
			handler.excuteCommand("QS", true);
			assertFails("通讯异常", () -> handler.excuteCommand("QX", true));
		} finally {
			// Reset in finally so the static flag does not carry into other tests.
			SystemEnv.IS_TEST_MODE = false;
		}
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith(" Command:QS-----Return value:(230.0"));
		// One log line per call is expected, even though QX was sent three times.
		assertTrue(lines.get(1).endsWith(" Command:QX-----Exception: Receive time out!"));
	}

	@Test
	public void closedPortIsOpenedAgainOnTheNextSend() throws Exception {
		device("QS", "(1");
		assertEquals("(1", handler.excuteCommand("QS", true));
		device("QS", "(2");
		// The rewritten file is not seen yet: USBCommEx keeps the loaded replies until the port is
		// closed.
		assertEquals("(1", handler.excuteCommand("QS", true));
		handler.close();
		assertEquals("(2", handler.excuteCommand("QS", true));
		assertEquals("USBUPS", handler.getDeviceName());
	}
}
