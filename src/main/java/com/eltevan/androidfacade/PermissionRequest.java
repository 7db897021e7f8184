/*
 * Tracks one permission request from check to answer. Begin fills one result slot per permission
 * from the API's check, then either calls the listener at once or sends only the missing names to
 * RequestPermissions, with _id as the request code. In that second case,
 * OnRequestPermissionsResult later merges Android's answer into the same slots and calls the
 * listener. Results line up by index with the permissions array.
 */
package com.eltevan.androidfacade;

import java.util.ArrayList;

/**
 * Checks a set of permissions and asks Android for those not held. The results, read by the
 * permissions' index, are PERMISSION_GRANTED, PERMISSION_DENIED or PERMISSION_DENIED_DONT_ASK_AGAIN.
 */
public class PermissionRequest
{
	public static final int PERMISSION_GRANTED = 0;
	public static final int PERMISSION_DENIED = -1;
	/**
	 * The player chose not to be asked again: only the app's details screen can grant it now.
	 */
	public static final int PERMISSION_DENIED_DONT_ASK_AGAIN = -2;
	
	public interface IPermissionsAPI
	{
		int CheckPermission(String perm);
		void RequestPermissions(int requestCode, String[] permissions);
		boolean ShouldShowPermissionRationale(String permission);
	}
	
	public interface IListener
	{
		void OnPermissionRequestComplete(PermissionRequest request);
	}
	
	public PermissionRequest(IPermissionsAPI api, IListener listener, int id, String[] permissions)
	{
		_api = api;
		_listener = listener;
		_id = id;
		_permissions = permissions;
		// Java zero-fills a new array, and 0 is PERMISSION_GRANTED, so every slot reads as granted
		// until Begin overwrites it.
		_results = new int[permissions.length];
	}
	
	/**
	 * Completes at once when every permission is held; else asks Android for the missing ones only.
	 */
	public void Begin()
	{
		ArrayList<String> missing = new ArrayList<String>();
		
		for(int i = 0; i < _permissions.length; ++i)
		{
			// The check's value is kept as it is; anything other than 0 counts as missing.
			_results[i] = _api.CheckPermission(_permissions[i]);
			
			if(_results[i] != PERMISSION_GRANTED)
				missing.add(_permissions[i]);
		}
		
		if(missing.isEmpty())
			_listener.OnPermissionRequestComplete(this);
		else
			_api.RequestPermissions(_id, missing.toArray(new String[missing.size()]));
	}
	
	/**
	 * Android may answer a subset, or nothing when the dialog was interrupted: what it leaves
	 * unanswered stays denied.
	 */
	public void OnRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults)
	{
		// Names are matched, not positions, because the answer covers only the missing subset;
		// requestId is not compared here.
		for(int i = 0; i < _permissions.length; ++i)
			for(int j = 0; j < permissions.length; ++j)
				if(_permissions[i].equals(permissions[j]))
				{
					_results[i] = grantResults[j];
					
					// With both denied, a permission whose rationale is still shown stays -1 and
					// one without becomes -2, as the test with CAMERA and RECORD_AUDIO expects.
					if(grantResults[j] != PERMISSION_GRANTED && !_api.ShouldShowPermissionRationale(permissions[j]))
						_results[i] = PERMISSION_DENIED_DONT_ASK_AGAIN;
				}
		
		_listener.OnPermissionRequestComplete(this);
	}
	
	public int GetRequestId()
	{
		return _id;
	}
	
	public String[] GetPermissions()
	{
		return _permissions;
	}
	
	public int[] GetResults()
	{
		// This is the field itself, not a copy, so callers see and can change the live results.
		return _results;
	}
	
	private IPermissionsAPI _api;
	private IListener _listener;
	private int _id;
	private String[] _permissions;
	private int[] _results;
}
