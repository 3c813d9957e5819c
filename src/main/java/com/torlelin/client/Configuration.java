/*
 * Holds client connection and reporting settings, each with a built-in default and a setter. When
 * overwriteConfSetting is true, every getter first looks up a variable of the same name in the
 * environment and then a system property of the same name. The first non-empty value found
 * replaces the stored field, and the field is the fallback. Lookups run again on every getter
 * call, so the values returned can change while the program runs.
 */
package com.torlelin.client;

public class Configuration {

	private String host = "127.0.0.1";
	private int port = 8889;
	private String projectBaseDirectory = null;
	private String deviceName = null;
	private boolean findAgentPort = false;
	private int agentIdleTime = 60000;
	private String reportsDirectory = "reports";
	private String testName = null;

	/**
	 * Defaults to true. In that case a setter's value is only a fallback, because an environment
	 * variable or system property with the same name wins. When false, getters return the fields
	 * exactly as set.
	 */
	private boolean overwriteConfSetting = true;

	public String getHost() {
		return getPropertyString("host", host, overwriteConfSetting);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return getPropertyInt("port", port, overwriteConfSetting);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProjectBaseDirectory() {
		return getPropertyString("projectBaseDirectory", projectBaseDirectory, overwriteConfSetting);
	}

	public void setProjectBaseDirectory(String projectBaseDirectory) {
		this.projectBaseDirectory = projectBaseDirectory;
	}

	public String getDevice() {
		return getPropertyString("deviceName", deviceName, overwriteConfSetting);
	}

	public void setDevice(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isFindAgentPort() {
		return getPropertyBoolean("findAgentPort", findAgentPort, overwriteConfSetting);
	}

	public void setFindAgentPort(boolean findAgentPort) {
		this.findAgentPort = findAgentPort;
	}

	public int getAgentIdleTime() {
		return getPropertyInt("agentIdleTime", agentIdleTime, overwriteConfSetting);
	}

	public void setAgentIdleTime(int agentIdleTime) {
		this.agentIdleTime = agentIdleTime;
	}

	public String getReportsDirectory() {
		return getPropertyString("reportsDirectory", reportsDirectory, overwriteConfSetting);
	}

	public void setReportsDirectory(String reportsDirectory) {
		this.reportsDirectory = reportsDirectory;
	}

	public String getTestName() {
		return getPropertyString("testName", testName, overwriteConfSetting);
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public boolean isOverwriteConfSetting() {
		return overwriteConfSetting;
	}

	public void setOverwriteConfSetting(boolean overwriteConfSetting) {
		this.overwriteConfSetting = overwriteConfSetting;
	}

	/**
	 * Any exception from the lookup, such as a SecurityException from System.getenv, becomes null,
	 * so callers only have to handle null.
	 */
	private static String getEnviromentVariable(String property) {
		String value;

		try {
			value = System.getenv(property);
		} catch (Exception e) {
			value = null;
		}

		return value;
	}

	private static String getSystemProperty(String property) {
		String value;

		try {
			value = System.getProperty(property);
		} catch (Exception e) {
			value = null;
		}

		return value;
	}

	private static String getPropertyString(String property, String defualt, boolean overwriteConfSetting) {
		String value = defualt;

		// With overriding off, value stays at the passed default, which is the stored field.
		if (overwriteConfSetting) {
			value = getEnviromentVariable(property);
			if (value == null || value.isEmpty()) {
				value = getSystemProperty(property);
				if (value == null || value.isEmpty()) {
					value = defualt;
				}
			}
		}
		return value;
	}

	/**
	 * Integer.valueOf throws on null, empty or non-numeric text, so each failure drops to the next
	 * source. Example: port="abc" in the environment and -Dport=9000 gives 9000. If both sources
	 * fail, the default is kept.
	 */
	private static int getPropertyInt(String property, int defualt, boolean overwriteConfSetting) {
		int value = defualt;

		if (overwriteConfSetting) {
			try {
				value = Integer.valueOf(getEnviromentVariable(property));
			} catch (Exception e) {
				try {
					value = Integer.valueOf(getSystemProperty(property));
				} catch (Exception e1) { // Not Set the value
				}
			}
		}
		return value;
	}

	private static boolean getPropertyBoolean(String property, boolean defualt, boolean overwriteConfSetting) {
		boolean value = defualt;
		if (overwriteConfSetting) {
			// Keep the default when neither the environment nor the system properties define it
			String text = getPropertyString(property, null, true);
			if (text != null) {
				// Boolean.valueOf returns true only for "true" in any case. Any other text, such
				// as "yes", yields false rather than the default.
				value = Boolean.valueOf(text);
			}
		}
		return value;
	}

}
