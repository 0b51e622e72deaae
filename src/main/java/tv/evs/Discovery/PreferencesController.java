/*
 * Persists the product name that serves as the host name in a private shared-preferences file.
 * Reads fall back to "LocalHost" when nothing has been stored.
 */
package tv.evs.Discovery;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesController {
	
	private SharedPreferences mSharedPreferences;
	private static final String PRODUCT_NAME_KEY = "product.name.key";
	private static final String PRODUCT_INFO = "product_info";
	
	public PreferencesController(final Context context) {
		mSharedPreferences = context.getSharedPreferences(PRODUCT_INFO, Context.MODE_PRIVATE);
	}
	
	public void setProductName(final String value) {
		SharedPreferences.Editor editor =  mSharedPreferences.edit();
		editor.putString(PRODUCT_NAME_KEY, value);
		// commit writes synchronously, so a getProductName call right afterwards returns the new
		// name.
		editor.commit();
	}
	
	private String getDefaultProductName() {
		return "LocalHost";
	}
	
	public String getProductName() {
		return mSharedPreferences.getString(PRODUCT_NAME_KEY, getDefaultProductName());
	}
}
