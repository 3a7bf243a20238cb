/*
 * Sets the screen's first three rows as sounds through their context menus, with a media store
 * provider that records every inserted row in place of the device's. The tests play the user's
 * part: the app-op switch for writing settings, granted or refused storage, unmounted storage and
 * a device without a phone. They then check whether a service start was recorded, which toast
 * shows, or what default the system settings hold. Each test starts from a fresh host and a
 * launched main screen that shows three rows.
 */
package com.bravenix.sholawat.walisongo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

// Ringtone, notification and alarm from a row's context menu through the real service.
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio568308 activity;
	private MediaProvider media;

	// The device's media store as an app that targets API 28 sees it: it takes the file's path,
	// which Robolectric's own fake refuses as for a later app.
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Holds the inserted values in insert order; the uri returned for the nth insert ends in
		 * n, so an id maps back to rows at index id - 1.
		 */
		final List<ContentValues> rows = Collections.synchronizedList(new ArrayList<>());
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		public String getType(Uri uri) { return null; }
		/**
		 * The other calls give empty answers: a null cursor, and nothing updated or deleted.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		// Registered under the media store authority, so the app's inserts reach this provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		activity = Host.<Audio568308>launch().get();
		// The tests use rows 0 to 2, so setup waits up to ten seconds for all three views.
		Host.until(() -> list().getChildCount() == 3, 10000);
	}

	private ViewGroup list()
	{
		return activity.findViewById(R.id.recycler);
	}

	// Long-presses the row and picks its item of the group; false when the menu lacks it.
	private boolean pick(int row, int group)
	{
		// A fresh menu for each call, filled by the row view's own context-menu code.
		ContextMenu menu = new ContextMenuBuilder(activity);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Only the first item of the group is chosen; the tests pair groups 1, 2 and 3 with
			// ringtone, notification and alarm.
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	private Uri awaitDefault(int type)
	{
		// Polls the system setting; after five seconds it returns the null the setting still
		// holds, and the caller's assertion fails.
		Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 5000);
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	// The user's switch on the system write-settings screen.
	private void writeSettings(boolean allowed)
	{
		// MODE_ERRORED plays the switch turned off.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setsRingtoneNotificationAndAlarm() throws Exception
	{
		writeSettings(true);
		shadowOf(app).grantPermissions(STORAGE);
		String[] folders = {"Ringtones", "Notifications", "Alarms"};
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		// Row i uses group i + 1 and sound type 1 << i, the RingtoneManager values 1, 2 and 4; for
		// i = 2 that is group 3, TYPE_ALARM, the Alarms folder and sholawat_3.wav.
		for (int i = 0; i < 3; i++) {
			assertTrue(pick(i, i + 1));
			// The id in the setting's uri leads back to the inserted row through the provider's
			// numbering.
			ContentValues row = media.rows.get((int) ContentUris.parseId(awaitDefault(1 << i)) - 1);
			String name = "sholawat_" + (i + 1) + ".wav";
			File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), name);
			// The row must point at the copied file by path and carry the flag for its sound type,
			// and the file must hold the asset's exact bytes.
			assertEquals(file.getPath(), row.getAsString("_data"));
			assertTrue(row.getAsBoolean(flags[i]));
			assertArrayEquals(app.getAssets().open(name).readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void asksForWriteSettings()
	{
		shadowOf(app).grantPermissions(STORAGE);
		// Each round begins with the switch off; the first round leaves it off on return, and the
		// second turns it on before the result arrives.
		for (boolean granted : new boolean[] {false, true}) {
			writeSettings(false);
			assertTrue(pick(1, 2));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
			// The positive button opens the system screen for a result; idling the main looper
			// lets that start be recorded.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
			writeSettings(granted);
			// Both rounds return result code 0, so only the switch's state decides whether a
			// service start is recorded.
			shadowOf(activity).receiveResult(screen, 0, null);
			assertEquals(granted, shadowOf(app).peekNextStartedService() != null);
		}
		// The start recorded in the granted round, once delivered, ends with the notification
		// sound set.
		assertNotNull(awaitDefault(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void asksForStorage()
	{
		// These are PackageManager's denied (-1) and granted (0) values, so the first round
		// refuses storage and the second allows it.
		for (int result : new int[] {-1, 0}) {
			assertTrue(pick(2, 3));
			assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
			// The system answers the request as an activity result.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
			// peek leaves the intent queued, so awaitDefault below still delivers the start from
			// the granted round.
			assertEquals(result == 0, shadowOf(app).peekNextStartedService() != null);
		}
		assertNotNull(awaitDefault(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void liveStreamNoStorageOrNoPhoneSetNothing()
	{
		shadowOf(app).grantPermissions(STORAGE);
		// Marks item 0 of the manager's last playlist as a live stream, which the notification
		// pick on row 0 then refuses with a toast.
		Audio568308_PlaylistManager.getLastPlaylist().getItem(0).type = AudioItem.Type.LIVE_STREAM;
		pick(0, 2);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// With storage unmounted the alarm pick is refused too, and neither refusal records a
		// service start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pick(1, 3);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
		// Without a phone the menu lacks the ringtone item, so pick finds no group 1.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(pick(1, 1));
	}

	@Test
	public void trackThatCannotBeCopiedBroadcastsError()
	{
		shadowOf(app).grantPermissions(STORAGE);
		List<Intent> errors = new ArrayList<>();
		// Listens on the local broadcast manager for the service's error action.
		IntentFilter filter = new IntentFilter("com.bravenix.sholawat.walisongo.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent);
			}
		}, filter);
		// A file name that cannot be copied, so the service fails partway.
		Audio568308_PlaylistManager.getLastPlaylist().getItem(0).uri = "missing.wav";
		pick(0, 2);
		assertTrue(Host.until(() -> !errors.isEmpty(), 5000));
		// The failure leaves the notification setting unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
