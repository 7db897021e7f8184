// Stand-in for the support library's FragmentCompat (support-v13), which no registry serves: just
// the two members AndroidFacade calls, handed on to android.app.Fragment's own, which do the work
// from API 23 on.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat
{
	/**
	 * Below API 23 the support library answers by itself with the held state and gives false for
	 * the rationale; this stub always calls the framework methods.
	 */
	public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode)
	{
		fragment.requestPermissions(permissions, requestCode);
	}
	
	public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission)
	{
		return fragment.shouldShowRequestPermissionRationale(permission);
	}
}
