package cn.com.sellato.utilities;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveEvent {
	/**
	 * Appends one line, the date and time then the text, to event.log in the working directory.
	 */
	public static synchronized void saveData(String data) {
		try {
			FileWriter writer = new FileWriter("event.log", true);
			try {
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + data
						+ System.getProperty("line.separator"));
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
