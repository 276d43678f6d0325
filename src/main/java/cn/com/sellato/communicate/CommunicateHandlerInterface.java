/*
 * Names a device, switches CRC and checksum checking, and runs P40 command strings.
 */
package cn.com.sellato.communicate;

import java.io.IOException;

public interface CommunicateHandlerInterface {
	String getDeviceName();

	void setCrcCheck(boolean useCRC);

	void setCheckSum(boolean useCheckSum);

	String excuteSimpleCommandP40(String command) throws IOException;
}
