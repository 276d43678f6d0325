package cn.com.sellato.configure;

public class SystemEnv {
	// Turned on with -DtestMode=true: every command and its reply go to the event log.
	public static boolean IS_TEST_MODE = Boolean.getBoolean("testMode");
}
