package cn.com.sellato.monitorcommunicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.sellato.utilities.CRCUtil;
import cn.com.sellato.utilities.CheckSumUtil;
import cn.com.sellato.utilities.VolUtil;

import org.junit.Test;

public class ProtocolFormatTest {
	@Test
	public void crcIsXmodemWithReservedBytesRaised() {
		assertEquals("\u00B7\u00A9", CRCUtil.getCRC("QPIGS"));
		assertEquals(")B", CRCUtil.getCRC("QBW"));
	}

	@Test
	public void badOrShortCrcAndChecksumAreRefused() {
		assertTrue(CRCUtil.checkCRC("QPIGS\u00B7\u00A9"));
		assertFalse(CRCUtil.checkCRC("QPIGS\u00B7\u00AA"));
		assertFalse(CRCUtil.checkCRC("\u0000\u0000"));
		assertFalse(CRCUtil.checkCRC(""));
		assertTrue(CheckSumUtil.doValidate("(ACK\u00F7"));
		assertFalse(CheckSumUtil.doValidate("(ACK\u00F8"));
		assertFalse(CheckSumUtil.doValidate("\u0000"));
		assertFalse(CheckSumUtil.doValidate(""));
	}

	@Test
	public void nodeDataIsTakenOnlyFromAFramedReply() {
		assertEquals("abcdef", SECFormat.getNodeData("^D003abcdef"));
		assertEquals("abc", SECFormat.getNodeDataP40("^D003abcdef"));
		assertEquals("ab", SECFormat.getNodeDataP40("^D003ab"));
		assertEquals("(NAK", SECFormat.getNodeData("(NAK"));
		assertEquals("(NAK", SECFormat.getNodeDataP40("(NAK"));
		assertEquals("", SECFormat.getNodeData(""));
	}

	@Test
	public void qwsReplyHoldsOnlyFlagsAndCrc() {
		assertTrue(VolUtil.isCorrectQWS("(00010000\u0085\u00A9"));
		assertFalse(VolUtil.isCorrectQWS("(208.4 140.0 208.4 034 59.9 52.8 35.0 00110000"));
		assertFalse(VolUtil.isCorrectQWS("(NAK"));
		assertFalse(VolUtil.isCorrectQWS(""));
	}
}
