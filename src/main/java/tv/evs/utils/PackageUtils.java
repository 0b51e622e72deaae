/*
 * Builds absolute paths under the device's primary external storage directory.
 */
package tv.evs.utils;

import android.os.Environment;

import java.io.File;

public class PackageUtils {

	public static String getLSMConnectExternalStoragePath() {
		// Joins the subfolder with the platform separator, for example "/storage/x/LsmTablet".
		return getExternalStoragePath() + File.separator + "LsmTablet";
	}
	
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
}
