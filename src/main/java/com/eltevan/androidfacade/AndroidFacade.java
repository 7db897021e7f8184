/*
 * A view-less fragment that lets Unity code ask for Android runtime permissions and open system
 * settings screens, reporting each outcome as a key=value string sent to the Unity object
 * "AndroidFacade". A permission check starts a PermissionRequest that calls back into this
 * fragment, both to check and request permissions and to report completion. Settings screens are
 * tracked through one current request code, so only one can be pending at a time.
 */
package com.eltevan.androidfacade;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class AndroidFacade extends Fragment implements PermissionRequest.IPermissionsAPI, PermissionRequest.IListener
{
	/**
	 * Adds the fragment with no view under the tag "AndroidFacade"; commit only schedules the
	 * transaction, so calls that need getActivity() work only once it has run.
	 */
	public static AndroidFacade Create(Activity activity)
	{ 
		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
			
		AndroidFacade af = new AndroidFacade();
		ft.add(af, "AndroidFacade");
		ft.commit();
	
		return af;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d("AndroidFacade", "onCreate called!");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestId, permissions, grantResults);
		
		// Results are routed by request id; if two pending requests share an id, the first one
		// added gets the result.
		PermissionRequest request = FindPermissionRequest(requestId);
		
		if(request != null)
			request.OnRequestPermissionsResult(requestId, permissions, grantResults);
		else
			Log.e("AndroidFacade", "Permission request not found!");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If the request code refers to the request settings request then we'll respond to the result
		if(_settingsAppRequestCodeCurrent >= 0 && requestCode == _settingsAppRequestCodeCurrent) 
			OnSettingsAppRequestResult(true, resultCode, data);
	}
	
	/*
	 * PermissionRequest.IPermissionsAPI implementation
	 */
	public int CheckPermission(String perm)
	{
		return ContextCompat.checkSelfPermission(getActivity(), perm);
	}
	
	public void RequestPermissions(int requestCode, String[] permissions)
	{
		FragmentCompat.requestPermissions(this, permissions, requestCode);
	}
	
	public boolean ShouldShowPermissionRationale(String permission)
	{
		return FragmentCompat.shouldShowRequestPermissionRationale(this, permission);
	}
	/*
	 * End PermissionRequest.IPermissionsAPI implementation
	 */
	
	/*
	 * PermissionRequest.IListener implementation
	 */
	public void OnPermissionRequestComplete(PermissionRequest request)
	{
		// The finished request is dropped from the pending list, so a later result with the same
		// id finds nothing and is only logged.
		SendPermissionRequestResult(request.GetRequestId(), request.GetPermissions(), request.GetResults());
		_permissionRequests.remove(request);
	}
	
	public void CheckRequestPermissions(int id, String[] permissions)
	{
		// This fragment acts as both the permissions API and the completion listener for the
		// request.
		PermissionRequest request = new PermissionRequest(this, this, id, permissions);
		_permissionRequests.add(request);
		request.Begin();
	}
	
	public void RequestSettingsApp(String settingsAction)
	{
		RequestSettingsApp(settingsAction, null);
	}
	
	public void RequestSettingsApp_ApplicationDetails(String applicationPackageId)
	{
		// For example, "my.app" becomes the URI "package:my.app".
		Uri packageUri = Uri.fromParts("package", applicationPackageId, null);
		RequestSettingsApp(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
	}
	
	private PermissionRequest FindPermissionRequest(int id)
	{
		PermissionRequest ret = null;
		
		// This is a linear scan that stops at the first match and returns null when no request has
		// the id.
		for(int i = 0; i < _permissionRequests.size(); ++i)
			if(_permissionRequests.get(i).GetRequestId() == id)
			{
				ret = _permissionRequests.get(i);
				break;
			}
		
		return ret;
	}
	
	private void SendPermissionRequestResult(int id, String[] permissions, int[] results)
	{
		// For example, id 3 with one granted permission gives
		// "request=3;permissionCount=1#permission=android.permission.CAMERA;result=0"; results
		// must be at least as long as permissions.
		StringBuilder sb = new StringBuilder();
		
		sb.append("request=");
		sb.append(id);
		sb.append(";permissionCount=");
		sb.append(permissions.length);
		
		for(int i = 0; i < permissions.length; ++i)
		{
			sb.append("#permission=");
			sb.append(permissions[i]);
			
			sb.append(";result=");
			sb.append(results[i]);
		}
		
		UnityPlayer.UnitySendMessage("AndroidFacade", "OnRequestPermissionResult", sb.toString());
	}
	
	private void RequestSettingsApp(String action, Uri uri)
	{
		// If a settings screen is already pending, this reports wasLaunched=false and clears the
		// current code, so the earlier screen's result is ignored when it arrives.
		if(_settingsAppRequestCodeCurrent >= 0)
			OnSettingsAppRequestResult(false, 0, null);
		else
		{
			// Codes count up from 0, so a pending code is never negative.
			_settingsAppRequestCodeCurrent = _settingsAppRequestCodeNext++;
			
			Intent i = new Intent();
			i.setAction(action);
			
			if(uri != null)
				i.setData(uri);
			
			this.startActivityForResult(i, _settingsAppRequestCodeCurrent);
		}
	}
	
	private void OnSettingsAppRequestResult(Boolean wasLaunched, int resultCode, Intent data)
	{
		// The code is cleared before sending, so the Unity handler can start a new settings
		// request straight away.
		_settingsAppRequestCodeCurrent = -1;
		SendSettingsAppRequestResult(wasLaunched, resultCode, data);
	}
	
	private void SendSettingsAppRequestResult(Boolean wasLaunched, int resultCode, Intent data)
	{
		// This produces "wasLaunched=true;resultCode=-1" after a launch, or just
		// "wasLaunched=false" when nothing was launched.
		StringBuilder sb = new StringBuilder();
		
		sb.append("wasLaunched=");
		sb.append(wasLaunched);
		
		if(wasLaunched)
		{
			sb.append(";resultCode=");
			sb.append(resultCode);
		}
		
		UnityPlayer.UnitySendMessage("AndroidFacade", "OnRequestSettingsAppResult", sb.toString());
	}
	
	/**
	 * Holds the permission requests still waiting for a result; each is removed when it completes.
	 */
	private ArrayList<PermissionRequest> _permissionRequests = new ArrayList<PermissionRequest>();
	
	private int _settingsAppRequestCodeNext = 0;
	private int _settingsAppRequestCodeCurrent = -1;
}
