/*
 * Sends text commands over an IUSBComm to the one device named by usbId and returns its reply,
 * with a carriage return appended to each command. Poll commands go through excuteSimpleCommand or
 * excuteCommand and set commands through excuteSetCommand; the P40 variants call the
 * three-argument sendCommand and unwrap framed replies after the integrity checks instead of
 * before. The poll paths share the useCRC and useCheckSum flags, and a reply that fails a check
 * becomes an empty string rather than an error. When test is true, replies come from maps instead
 * of the device.
 */
package cn.com.sellato.monitorcommunicate;

import cn.com.sellato.communicate.CommunicateHandlerInterface;
import cn.com.sellato.configure.SystemEnv;
import cn.com.sellato.utilities.CRCUtil;
import cn.com.sellato.utilities.CheckSumUtil;
import cn.com.sellato.utilities.SaveEvent;
import cn.com.sellato.utilities.VolUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import usb.IUSBComm;
import usb.USBCommEx;

public class USBHandler implements CommunicateHandlerInterface {
	public final static Logger logger = Logger.getLogger(USBHandler.class);
	/**
	 * No setter exists, so the value at construction decides whether initMap fills maps.
	 */
	private boolean test=false;
	private boolean useCRC=false;
	private boolean useCheckSum=false;
	public String getUsbId() {
		return usbId;
	}

	// Canned responses used instead of the device when test is enabled
	public void initMap(){
		// Runs from the constructor, so the entries exist only if test is already true when the
		// object is built.
		if (test){
			maps.put("M","I");
			maps.put("QS","(208.4 140.0 208.4 034 59.9 52.8 35.0 00110000");
			maps.put("F","220.0 220.0 72.00 50.0");
			maps.put("QI","(99 7000 50.0 34 220 222 v1.00 0011000000110000");
			maps.put("BL?","99");
			maps.put("FW?","Ver00.01");
			maps.put("FW2?","Ver00.01");
			maps.put("FW3?","Ver00.01");
			
			maps.put("I","#MMMMMMMMMMMMMMM 1500VA");
			maps.put("QLED","(1 1 3 5 3 000255078255255000000255000");
			maps.put("QF","(1500 100 05");
		}
	}
	private String usbId;
	/**
	 * Keys must match the command text exactly as the caller passes it, before any SEC_ stripping
	 * or CRC is added.
	 */
	public Map<String,String> maps=new HashMap<String,String>();
	public void setUsbId(String usbId) {
		this.usbId = usbId;
	}

	private IUSBComm usbComm;

	
	public USBHandler(IUSBComm usbComm,String usbId) {
		this.usbComm = usbComm;
		this.usbId=usbId;
		initMap();
	}
	

	
	/**
	 * Sends up to three times and stops at the first non-empty reply; after three empty replies it
	 * throws an IOException with no message. The whole exchange holds the object lock, so commands
	 * to this device never interleave.
	 */
	public synchronized String excuteSimpleCommand(String command) throws IOException {
		if (test){
			return maps.get(command);
		}
		String returnValue = "";
		// substring(4) drops the first four characters, so "SEC_QS" becomes "QS" before
		// addPollHeader frames it.
		if (command.contains("SEC_")){
			command = SECFormat.addPollHeader(command.substring(4));
		}
		// The CRC is computed over the already-framed command, and the carriage return is added
		// after it.
		if(useCRC) {
			String crc = CRCUtil.getCRC(command);
			command = command + crc;
		}
		
		int time=0;
		
		while(returnValue.length()==0)
		{
			if(time<3)
			{
				returnValue = usbComm.sendCommand(usbId, command+"\r");
				time++;
			}
			else
			{
				if (SystemEnv.IS_TEST_MODE) {
					SaveEvent.saveData(
							"Command:" + command + "-----Exception: Receive time out!");
				}
				throw new IOException();
			}
		}
		// The pause runs while the lock is still held, so the next command on this handler also
		// waits 50 ms.
		if (command.startsWith("QMD")){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (SystemEnv.IS_TEST_MODE) {
			SaveEvent.saveData("usbId"+usbId+",Command:"+command+"-----Return value:"+returnValue);
		}
		
		// Framed replies are unwrapped by getNodeData first, so the CRC and checksum are tested on
		// the unwrapped data.
		if(command.contains("^P") || command.contains("^S"))
		{
			returnValue = SECFormat.getNodeData(returnValue);
		}
		
		// The CRC is taken to be the last two characters, so a 10-character reply that passes
		// comes back as its first 8. Callers must treat an empty result as invalid.
		if(useCRC) {
			if(CRCUtil.checkCRC(returnValue)) {
				returnValue = returnValue.substring(0, returnValue.length()-2);
			}else {
				returnValue = "";
			}
		}
		// With both flags on, the CRC is stripped first and the checksum is then checked on what
		// remains, and its one trailing character is removed.
		if(useCheckSum) {
			if(CheckSumUtil.doValidate(returnValue)) {
				returnValue = returnValue.substring(0, returnValue.length()-1);
			}else {
				returnValue = "";
			}
		}
		return returnValue;
		
	}


	
	/**
	 * Always sends once. With isResponse it retries up to two more times while the reply is empty,
	 * three sends in all, and then throws. Without isResponse the first reply is returned even if
	 * empty. In test mode a missing or blank canned reply falls through to the device.
	 */
	public synchronized String excuteCommand(String command, boolean isResponse) throws IOException {
		String res="";
		if (test){
			res=maps.get(command);
			if (res!=null&&!res.trim().equals("")){
				return res;
			}
		}
		if (command.contains("SEC_")){
			command = SECFormat.addPollHeader(command.substring(4));
		}
		if(useCRC) {
			String crc = CRCUtil.getCRC(command);
			command = command + crc;
		}
		String returnValue = usbComm.sendCommand(usbId, command+"\r");
		
		if(isResponse) {
			int time=0;
			// A QWS reply that VolUtil.isCorrectQWS rejects is blanked so that it counts as empty
			// and triggers a retry.
			if (command.startsWith("QWS") && !VolUtil.isCorrectQWS(returnValue)) {
				returnValue = "";
			}
			while(returnValue.length()==0) {
				if(time<2) {
					returnValue = usbComm.sendCommand(usbId, command+"\r");
					if (command.startsWith("QWS") && !VolUtil.isCorrectQWS(returnValue)) {
						returnValue = "";
					}
					time++;
				}else {
					if (SystemEnv.IS_TEST_MODE) {
						SaveEvent.saveData(
								"Command:" + command + "-----Exception: Receive time out!");
					}
					throw new IOException("通讯异常");
				}
			}
		}
		// Both QMD and QMOD prefixes pause here, for 200 ms, four times longer than in
		// excuteSimpleCommand.
		if (command.startsWith("QMD")|| command.startsWith("QMOD")){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (SystemEnv.IS_TEST_MODE) {
			SaveEvent.saveData(
					"Command:" + command+"-----Return value:"+returnValue);
		}
		
		if(command.contains("^P") || command.contains("^S")) {
			returnValue = SECFormat.getNodeData(returnValue);
		}
		
		if(useCRC) {
			if(CRCUtil.checkCRC(returnValue)) {
				returnValue = returnValue.substring(0, returnValue.length()-2);
			}else {
				returnValue = "";
			}
		}
		if(useCheckSum) {
			if(CheckSumUtil.doValidate(returnValue)) {
				returnValue = returnValue.substring(0, returnValue.length()-1);
			}else {
				returnValue = "";
			}
		}
		
		return returnValue;
	}



	
	/**
	 * Any error from closing the port is ignored, so close never throws.
	 */
	public synchronized void close() {
		 if (usbComm!=null){
			 try {
				usbComm.closeUSBPort(usbId);
			} catch (Exception e) {
			}
		 }
	}
	


	@Override
	public String getDeviceName() {
		return "USB"+usbId;
	}

	/**
	 * Takes the first '#'-separated id from findUSBDevices and polls QS once a second without end.
	 * After an exception the loop skips the sleep and retries at once.
	 */
	public static void main(String[] args) {
		USBCommEx usb=new USBCommEx();
		String devices = usb.findUSBDevices();
		System.out.println("dd:"+devices);
		String[] usbs = devices.split("#");
		System.out.println("usbs[0]:"+usbs[0]);
		USBHandler handler=new USBHandler(usb, usbs[0]);
		
		while(true) {
			try {
				String reply = handler.excuteCommand("QS", true);
				System.out.println(reply);
				Thread.sleep(1000);
			} catch (Exception e) {
			   e.printStackTrace();
			   continue;
			}
		}
	}



	@Override
	public void setCrcCheck(boolean useCRC) {
		this.useCRC = useCRC;
	}

	@Override
	public void setCheckSum(boolean useCheckSum) {
		this.useCheckSum = useCheckSum;
	}



	
	/**
	 * Set commands always get addSetHeader and no SEC_ stripping, CRC or checksum. With isResponse
	 * it sends at most twice, repeating while the reply is empty or starts with "(NAK". A reply
	 * that still starts with "(NAK" after two sends is returned, and only an empty one throws.
	 */
	public synchronized String excuteSetCommand(String command, boolean isResponse) throws IOException {
		String returnValue = "";
		if(isResponse) {
			int time = 0;
			while(StringUtils.isEmpty(returnValue) || returnValue.startsWith("(NAK")) {
				if(time<2) {
					returnValue = usbComm.sendCommand(usbId, SECFormat.addSetHeader(command)+"\r");
					returnValue = SECFormat.getNodeData(returnValue);
					time++;
				}else {
					break;
				}
			}
			if(StringUtils.isEmpty(returnValue) || returnValue.length()==0){
				if (SystemEnv.IS_TEST_MODE) {
					SaveEvent.saveData(
							"Command:" + command + "-----Exception: Receive time out!");
				}
				throw new IOException("通讯异常");
			}
		}else {
			returnValue = SECFormat.getNodeData(usbComm.sendCommand(usbId, SECFormat.addSetHeader(command)+"\r"));
		}
		if (SystemEnv.IS_TEST_MODE) {
			SaveEvent.saveData(
					"Command:" + command+"-----Return value:"+returnValue);
		}
		return returnValue;
	}
	

	/**
	 * Has no synchronized modifier, unlike the non-P40 poll methods.
	 */
	public String excuteCommandP40(String command, boolean isResponse) throws IOException {
		if (command.contains("SEC_")){
			// "SEC_QS" becomes "SEC_QS  ", then "QS  " before the header, and the trim below
			// removes the trailing spaces after framing.
			command =command + "  ";
			command = SECFormat.addPollHeader(command.substring(4));
		}
		command = command.trim();
		String returnValue = usbComm.sendCommand(usbId, command+"\r",true);
		if(isResponse) {
			int time=0;
			while(returnValue.length()==0) {
				if(time<2) {
					returnValue = usbComm.sendCommand(usbId, command+"\r",true);
					time++;
				}else {
					if (SystemEnv.IS_TEST_MODE) {
						SaveEvent.saveData(
								"Command:" + command + "-----Exception: Receive time out!");
					}
					throw new IOException("通讯异常");
				}
			}
		}
		if (command.startsWith("QMD")){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (SystemEnv.IS_TEST_MODE) {
			SaveEvent.saveData(
					"Command:" + command+"-----Return value:"+returnValue);
		}
		
		if(useCRC) {
			if(CRCUtil.checkCRC(returnValue)) {
				returnValue = returnValue.substring(0, returnValue.length()-2);
			}else {
				returnValue = "";
			}
		}
		
		if(useCheckSum) {
			if(CheckSumUtil.doValidate(returnValue)) {
				returnValue = returnValue.substring(0, returnValue.length()-1);
			}else {
				returnValue = "";
			}
		}
		
		// Unwrapping with getNodeDataP40 comes after the CRC and checksum, so those checks cover
		// the framed reply.
		if (command.contains("^P") || command.contains("^S")){
			returnValue= SECFormat.getNodeDataP40(returnValue);
		}
		return returnValue;
		
	}
	

	
	/**
	 * The SET_ or SEC_ prefix is removed before addSetHeader; without either prefix the senddata
	 * built first is sent unchanged. The retry and "(NAK" handling match excuteSetCommand.
	 */
	public String excuteSetCommandP40(String command, boolean isResponse) throws IOException {
		String returnValue = "";
		String senddata=SECFormat.addSetHeader(command);
		if(command.contains("SET_")) {
			command = command+"  ";
			senddata=SECFormat.addSetHeader(command.substring(4));
			senddata=senddata.trim();
		}else if(command.contains("SEC_")) {
			command = command+"  ";
			senddata=SECFormat.addSetHeader(command.substring(4));
			senddata=senddata.trim();
		}
		System.out.println("------------senddata:"+senddata);
		if(isResponse) {
			int time = 0;
			while(StringUtils.isEmpty(returnValue) || returnValue.startsWith("(NAK")) {
				if(time<2) {
					returnValue = usbComm.sendCommand(usbId, senddata+"\r",true);
					returnValue = SECFormat.getNodeData(returnValue);
					time++;
				}else {
					break;
				}
			}
			if(StringUtils.isEmpty(returnValue) || returnValue.length()==0){
				if (SystemEnv.IS_TEST_MODE) {
					SaveEvent.saveData(
							"Command:" + command + "-----Exception: Receive time out!");
				}
				throw new IOException("通讯异常");
			}
		}else {
			returnValue = SECFormat.getNodeData(usbComm.sendCommand(usbId, senddata+"\r",true));
		}
		if (SystemEnv.IS_TEST_MODE) {
			SaveEvent.saveData(
					"Command:" + command+"-----Return value:"+returnValue);
		}
		return returnValue;
	}



	/**
	 * Every exception is caught and dropped, including the timeout after three empty sends, so
	 * this method returns an empty string instead of throwing.
	 */
	@Override
	public String excuteSimpleCommandP40(String command) throws IOException {
		String returnValue = "";
		try {
			if (command.contains("SEC_")){
				command =command + "  ";
				command = SECFormat.addPollHeader(command.substring(4));
			}
			command = command.trim();
			int time=0;
			while(returnValue.length()==0){
				if(time<3){
					returnValue = usbComm.sendCommand(usbId, command+"\r",true);
					time++;
				}else{
					if (SystemEnv.IS_TEST_MODE) {
						SaveEvent.saveData(
								"Command:" + command + "-----Exception: Receive time out!");
					}
					throw new IOException();
				}
			}
			if (command.startsWith("QMD")){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (SystemEnv.IS_TEST_MODE) {
				SaveEvent.saveData(
						"Command:" + command+"-----Return value:"+returnValue);
			}
			if(useCRC) {
				if(CRCUtil.checkCRC(returnValue)) {
					returnValue = returnValue.substring(0, returnValue.length()-2);
				}else {
					returnValue = "";
				}
			}
			
			if(useCheckSum) {
				if(CheckSumUtil.doValidate(returnValue)) {
					returnValue = returnValue.substring(0, returnValue.length()-1);
				}else {
					returnValue = "";
				}
			}
			if (command.contains("^P") || command.contains("^S"))
			{
				returnValue = SECFormat.getNodeDataP40(returnValue);
			}
		} catch (Exception e) {
		}
		return returnValue;
	}

}
