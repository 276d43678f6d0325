package cn.com.sellato.communicate;

import java.io.IOException;

public interface CommunicateHandlerInterface {
	String getDeviceName();

	void setCrcCheck(boolean style);

	void setCheckSum(boolean style);

	String excuteSimpleCommandP40(String command) throws IOException;
}
