/*
 * Runs one ordered session: create the facade and flush its transaction, then complete a
 * permission request in which only the microphone is asked for. Next it opens and closes the app
 * details screen, and last it shows a second settings screen being refused. Each message prints as
 * it is sent, and with no assertions a failure shows only as an exception.
 */
package com.eltevan.androidfacade;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Unity's part: the game's C# scripts create AndroidFacade on the game's activity and call it;
 * Robolectric plays Android's. It asserts nothing; the UnityPlayer stand-in prints what the game
 * receives. Start it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void Run()
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity android = shadowOf(game);
		AndroidFacade facade = AndroidFacade.Create(game);
		// The fragment must be attached before any facade call, as in the tests.
		game.getFragmentManager().executePendingTransactions();
		
		// The camera is held already; the player grants the microphone in the dialog.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		facade.CheckRequestPermissions(1, new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO });
		Intent dialog = android.getNextStartedActivityForResult().intent;
		Intent answer = new Intent();
		// The dialog asked for RECORD_AUDIO alone because CAMERA was held; the result line still
		// lists both, with 0 for each.
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.RECORD_AUDIO });
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED });
		android.receiveResult(dialog, Activity.RESULT_OK, answer);
		
		// The game's details screen, and back.
		facade.RequestSettingsApp_ApplicationDetails("com.eltevan.plytat");
		// Closing this screen is what lets the next settings request launch.
		android.receiveResult(android.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		
		// A second settings screen asked for while the first is still open is not launched.
		facade.RequestSettingsApp(Settings.ACTION_WIFI_SETTINGS);
		// The WIFI screen is left open, so this call gets wasLaunched=false.
		facade.RequestSettingsApp(Settings.ACTION_SETTINGS);
	}
}
