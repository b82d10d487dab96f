package com.galmetec.androidshadow.extend;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Names this device to the PC: its model name, and an identifier taken from ANDROID_ID.
 */
public class DeviceIdentifier {

	// The ANDROID_ID that many devices of one old Android release share.
	private static final String BUGGY_ANDROID_ID = "9774d56d682e549c";

	/**
	 * Build.MODEL is the name the PC is shown for this device.
	 */
	public static String getModelName() {
		return Build.MODEL;
	}

	/**
	 * Returns ANDROID_ID; with ignoreBuggyAndroidID the shared id above counts as none. Throws
	 * DeviceIDException when the device gives no identifier.
	 */
	public static String getDeviceIdentifier(Context context, boolean ignoreBuggyAndroidID)
			throws DeviceIDException {
		// ANDROID_ID is read fresh on every call, so a changed setting shows up on the next call.
		String androidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Null and empty always count as no identifier. The shared id is refused only when
		// ignoreBuggyAndroidID is set; otherwise it is returned as it is.
		if (androidID == null || androidID.isEmpty()
				|| (ignoreBuggyAndroidID && BUGGY_ANDROID_ID.equals(androidID)))
			throw new DeviceIDException("This device gives no identifier");
		return androidID;
	}

	/**
	 * A checked exception, so every caller has to handle a device with no identifier.
	 */
	public static class DeviceIDException extends Exception {
		public DeviceIDException(String message) {
			super(message);
		}
	}
}
