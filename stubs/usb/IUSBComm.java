// Stand-in for the USB library's interface, which cannot be had: only the members the handler calls.
package usb;

public interface IUSBComm {
	String sendCommand(String usbId, String command);

	String sendCommand(String usbId, String command, boolean p40);

	void closeUSBPort(String usbId);
}
