/*
 * Stand-in for the nugg.ad SDK's disclaimer, an ad-targeting service that is not rebuilt here:
 * it logs that the disclaimer was shown instead of showing a dialog.
 */
package ad.nugg.android;

import android.content.Context;
import android.util.Log;

public class NuggAdAlerts {

	public static void showDisclaimerDialog(Context context) {
		Log.i("NuggAdAlerts", "nugg.ad disclaimer shown");
	}
}
