/*
 * Each test starts with a fresh Robolectric activity. SetUp creates the facade on it and flushes
 * the fragment transaction, so the fragment is attached before any call. System.out is swapped for
 * a buffer, so the lines the UnityPlayer stub prints land in _sent until TearDown restores the
 * stream. Tests set up permissions and activity results through Robolectric shadows and compare
 * _sent with exact expected strings built by Result. Answer plays the system permission dialog.
 */
package com.eltevan.androidfacade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AndroidFacade as the game does: Create on an activity, the transaction runs, then the calls.
 * What the game receives is read from the lines that the UnityPlayer stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFacadeTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
	
	@Before
	public void SetUp()
	{
		_stdout = System.out;
		// Autoflush is on and the swap comes before Create, so every line printed afterwards
		// reaches the buffer.
		System.setOut(new PrintStream(_sent, true));
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		_facade = AndroidFacade.Create(_activity);
		// Until the queued commit runs, the fragment is not attached, and neither the tag lookup
		// nor the fragment's requests would work.
		_activity.getFragmentManager().executePendingTransactions();
	}
	
	@After
	public void TearDown()
	{
		System.setOut(_stdout);
	}
	
	@Test
	public void CreateAddsTheFragmentUnderItsTag()
	{
		assertSame(_facade, _activity.getFragmentManager().findFragmentByTag("AndroidFacade"));
	}
	
	@Test
	public void CheckPermissionTellsHeldFromNotHeld()
	{
		shadowOf(_activity.getApplication()).grantPermissions(CAMERA);
		
		// 0 and -1 are PackageManager's granted and denied values, which PermissionRequest's
		// constants match.
		assertEquals(0, _facade.CheckPermission(CAMERA));
		assertEquals(-1, _facade.CheckPermission(AUDIO));
	}
	
	@Test
	public void RequestSettingsAppAnswersOnceAndRefusesASecondOpenScreen()
	{
		_facade.RequestSettingsApp(Settings.ACTION_WIFI_SETTINGS);
		Intent first = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIFI_SETTINGS, first.getAction());
		// The first screen is closed before the next request; its line reports wasLaunched=true
		// with resultCode 0, RESULT_CANCELED's value.
		shadowOf(_activity).receiveResult(first, Activity.RESULT_CANCELED, null);
		
		_facade.RequestSettingsApp(Settings.ACTION_WIFI_SETTINGS);
		Intent open = shadowOf(_activity).getNextStartedActivityForResult().intent;
		// The WIFI screen is still open, so this request is refused. The assertion expects no
		// third line, so closing that screen afterwards sends nothing more.
		_facade.RequestSettingsApp(Settings.ACTION_SETTINGS);
		shadowOf(_activity).receiveResult(open, Activity.RESULT_CANCELED, null);
		
		assertEquals("AndroidFacade.OnRequestSettingsAppResult(wasLaunched=true;resultCode=0)\n"
			+ "AndroidFacade.OnRequestSettingsAppResult(wasLaunched=false)\n", _sent.toString());
	}
	
	@Test
	public void RequestSettingsAppApplicationDetailsOpensTheGamesDetails()
	{
		_facade.RequestSettingsApp_ApplicationDetails("com.eltevan.plytat");
		
		Intent started = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// The package name arrives as a "package:" URI in the intent's data.
		assertEquals("package:com.eltevan.plytat", started.getDataString());
	}
	
	@Test
	public void CheckRequestPermissionsAnswersAtOnceWhenAllAreHeld()
	{
		shadowOf(_activity.getApplication()).grantPermissions(CAMERA, AUDIO);
		
		_facade.CheckRequestPermissions(3, new String[] { CAMERA, AUDIO });
		
		assertEquals(Result(3, CAMERA, 0, AUDIO, 0), _sent.toString());
		// Null means no dialog was started: every permission was held, so the result came straight
		// from Begin.
		assertNull(shadowOf(_activity).getNextStartedActivityForResult());
	}
	
	@Test
	public void CheckRequestPermissionsAsksForTheMissingOneOnly()
	{
		shadowOf(_activity.getApplication()).grantPermissions(CAMERA);
		
		_facade.CheckRequestPermissions(4, new String[] { CAMERA, AUDIO });
		String[] asked = Answer(PackageManager.PERMISSION_GRANTED);
		
		// Only AUDIO reaches the dialog; CAMERA's 0 in the result comes from the check in Begin.
		assertArrayEquals(new String[] { AUDIO }, asked);
		assertEquals(Result(4, CAMERA, 0, AUDIO, 0), _sent.toString());
	}
	
	@Test
	public void CheckRequestPermissionsTellsDenialFromDontAskAgain()
	{
		// Only CAMERA keeps a rationale, so after both are denied CAMERA reads -1 and AUDIO reads
		// -2.
		shadowOf(_activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		
		_facade.CheckRequestPermissions(5, new String[] { CAMERA, AUDIO });
		Answer(PackageManager.PERMISSION_DENIED);
		
		assertEquals(Result(5, CAMERA, -1, AUDIO, -2), _sent.toString());
	}
	
	@Test
	public void AnAnswerForNoOpenRequestSendsNothing()
	{
		// No request with id 6 was opened, so the game gets no message and only a log line is
		// written.
		_facade.onRequestPermissionsResult(6, new String[] { CAMERA }, new int[] { 0 });
		
		assertEquals("", _sent.toString());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AndroidFacade");
		// Only the last entry for the tag is read, so anything logged earlier does not matter.
		assertEquals("Permission request not found!", logs.get(logs.size() - 1).msg);
	}
	
	/**
	 * Answers the open permissions dialog as the player would, with the same result for each
	 * permission it asked for, and returns those permissions.
	 */
	private String[] Answer(int grantResult)
	{
		// Robolectric records the permission dialog as a started activity whose extra holds the
		// names asked for.
		Intent dialog = shadowOf(_activity).getNextStartedActivityForResult().intent;
		String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		
		Intent answer = new Intent();
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked);
		int[] results = new int[asked.length];
		Arrays.fill(results, grantResult);
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// Handing this back as the dialog's result brings the answer to the facade's
		// onRequestPermissionsResult.
		shadowOf(_activity).receiveResult(dialog, Activity.RESULT_OK, answer);
		
		return asked;
	}
	
	private static String Result(int id, String first, int firstResult, String second, int secondResult)
	{
		// The format is fixed to two permissions. For example, Result(5, CAMERA, -1, AUDIO, -2)
		// gives
		// "...request=5;permissionCount=2#permission=android.permission.CAMERA;result=-1#permission=android.permission.RECORD_AUDIO;result=-2)"
		// plus a newline.
		return "AndroidFacade.OnRequestPermissionResult(request=" + id + ";permissionCount=2#permission=" + first
			+ ";result=" + firstResult + "#permission=" + second + ";result=" + secondResult + ")\n";
	}
	
	/**
	 * JUnit makes a new instance per test, so the buffer starts empty every time.
	 */
	private ByteArrayOutputStream _sent = new ByteArrayOutputStream();
	private PrintStream _stdout;
	private Activity _activity;
	private AndroidFacade _facade;
}
