// Stand-in for the USB library and the UPS behind it: a device is a file <id>.properties in the
// folder named by the system property usb.devices (default stubs/devices), whose keys are the
// commands it answers, without the trailing "\r", and whose values are its replies.
package usb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class USBCommEx implements IUSBComm {
	private static final String SUFFIX = ".properties";
	private static final long READ_TIMEOUT = 300;
	private final Map<String, Properties> openDevices = new HashMap<String, Properties>();

	private static File folder() {
		return new File(System.getProperty("usb.devices", "stubs/devices"));
	}

	public String findUSBDevices() {
		List<String> ids = new ArrayList<String>();
		String[] names = folder().list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(SUFFIX)) {
					ids.add(name.substring(0, name.length() - SUFFIX.length()));
				}
			}
		}
		Collections.sort(ids);
		StringBuilder devices = new StringBuilder();
		for (String id : ids) {
			devices.append(devices.length() == 0 ? "" : "#").append(id);
		}
		return devices.toString();
	}

	public synchronized String sendCommand(String usbId, String command) {
		Properties device = openDevices.get(usbId);
		File file = new File(folder(), usbId + SUFFIX);
		if (device == null && file.isFile()) {
			device = new Properties();
			try {
				InputStream in = new FileInputStream(file);
				try {
					device.load(in);
				} finally {
					in.close();
				}
				openDevices.put(usbId, device);
			} catch (IOException e) {
				e.printStackTrace();
				device = null;
			}
		}
		String key = command.endsWith("\r") ? command.substring(0, command.length() - 1) : command;
		String reply = device == null ? null : device.getProperty(key);
		if (reply == null) {
			try {
				Thread.sleep(READ_TIMEOUT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "";
		}
		return reply;
	}

	public String sendCommand(String usbId, String command, boolean p40) {
		return sendCommand(usbId, command);
	}

	public synchronized void closeUSBPort(String usbId) {
		openDevices.remove(usbId);
	}
}
