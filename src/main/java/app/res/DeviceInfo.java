/*
 * Reads telephony identifiers through Android's TelephonyManager; getDeviceId uses the Activity
 * stored by init, so init has to run before it.
 */
package app.res;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class DeviceInfo 
{
	private static Activity activity;
	
	public static String getDeviceId()
	{
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		// Non-release builds also pop a long toast showing the id.
		if (!BuildInfo.RELEASE)
			Toast.makeText(activity, "DeviceId: " + deviceId, Toast.LENGTH_LONG).show();
		return deviceId;
	}
	
	public static String getPhoneNumber(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = telephonyManager.getLine1Number();
		if (phoneNumber != null)
		{
			// Rewrites the +82 country prefix to a leading zero, e.g. "+8210..." becomes "010...";
			// a null number is returned as null.
			if (phoneNumber.startsWith("+82"))
				phoneNumber = "0" + phoneNumber.substring(3);
		}
		return phoneNumber;
	}
	
	public static void init(Activity activity)
	{
		DeviceInfo.activity = activity;
	}
}
