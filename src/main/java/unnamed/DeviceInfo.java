package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * What the phone tells of itself, sent with a charge. Status 1 (free mode) means the phone gives
 * no identifier, so there is nothing to send.
 */
public final class DeviceInfo {
	private static MIDlet midlet;

	public DeviceInfo(MIDlet midlet) {
		DeviceInfo.midlet = midlet;
	}

	public static int getStatus() {
		return getIdentifier().length() == 0 ? 1 : 0;
	}

	public static String getIdentifier() {
		return property("phone.imei");
	}

	public static String getModel() {
		return property("microedition.platform");
	}

	public static String getPlatform() {
		return property("microedition.configuration");
	}

	public static String getVersion() {
		return property("microedition.profiles");
	}

	public static String getExtraInfo() {
		String version = midlet == null ? null : midlet.getAppProperty("MIDlet-Version");
		return version == null ? "" : version;
	}

	private static String property(String key) {
		String value = System.getProperty(key);
		return value == null ? "" : value;
	}
}
