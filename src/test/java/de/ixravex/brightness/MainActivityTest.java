/*
 * Robolectric tests drive MainActivity through its brightness bar, its auto-brightness checkbox
 * and its write-settings permission dialog. They check the system settings, the window brightness,
 * the ad view and the analytics log output. setUp prepares permissions and logging before any test
 * calls start(), which builds a fresh activity and looks up its views. logged() and
 * assertHitSent() search the captured log lines.
 */
package de.ixravex.brightness;

import static android.provider.Settings.System.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   /**
    * Values put through this resolver are what a later start() reads and what the assertions read
    * back.
    */
   private final Application app = RuntimeEnvironment.getApplication();
   private final ContentResolver resolver = app.getContentResolver();
   private MainActivity activity;
   private SeekBar bar;
   private CheckBox box;

   @Before
   public void setUp() {
      // Both permissions are granted before any activity is built. Making GAv4 loggable at VERBOSE
      // lets the analytics library's messages reach ShadowLog, where logged() searches them.
      shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
      ShadowLog.setLoggable("GAv4", Log.VERBOSE);
   }

   private void start() {
      // setup() takes the activity through creation and resume. Each call builds a new activity,
      // so a second start() reads the settings afresh.
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      bar = activity.findViewById(R.id.SeekBar01);
      box = activity.findViewById(R.id.AutoBrightness);
   }

   /**
    * True only when a single log line for the tag contains every part, in any order. With no
    * parts, any line at all matches.
    */
   private boolean logged(String tag, String... parts) {
      return ShadowLog.getLogsForTag(tag).stream()
        .anyMatch(item -> java.util.Arrays.stream(parts).allMatch(item.msg::contains));
   }

   // The analytics library stores its hits from a thread of its own.
   private void assertHitSent(String... parts) throws Exception {
      // Polls up to 200 times at 50 ms, about ten seconds, before the final assertion decides.
      for (int i = 0; i < 200 && !logged("GAv4", parts); i++) {
         Thread.sleep(50);
      }
      assertTrue(logged("GAv4", parts));
   }

   /**
    * Sets the WRITE_SETTINGS app op for this app's uid and package. MODE_ERRORED leaves the
    * activity without write access.
    */
   private void setWriteSettingsMode(int mode) {
      shadowOf(app.getSystemService(AppOpsManager.class))
        .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
   }

   @Test
   public void startShowsSystemBrightnessInManualMode() throws Exception {
      start();
      assertTrue(logged("Ixravex", "Getting current brightness"));
      assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, getInt(resolver, SCREEN_BRIGHTNESS_MODE));

      // A system value of 128 shows as progress 45. This is the same pair the next test checks
      // from the bar side, where it gives window brightness 0.5.
      putInt(resolver, SCREEN_BRIGHTNESS, 128);
      putInt(resolver, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
      start();
      assertEquals(95, bar.getMax());
      assertEquals(45, bar.getProgress());
      assertFalse(box.isChecked());
      // Starting in automatic mode switches the system back to manual and leaves the box
      // unchecked.
      assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, getInt(resolver, SCREEN_BRIGHTNESS_MODE));
      assertTrue(activity.findViewById(R.id.ad) instanceof AdView);
      assertTrue(logged("Ads", "Starting ad request."));
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
   }

   @Test
   public void barSetsWindowAndSystemBrightness() throws Exception {
      start();
      bar.setProgress(45);
      assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
      assertEquals(128, getInt(resolver, SCREEN_BRIGHTNESS));
   }

   @Test
   public void automaticBrightnessSwitchesModeBarAndWindowAndReports() throws Exception {
      start();
      bar.setProgress(45);
      // The stored value changes to 10 before the box is checked. Reading 10 back shows automatic
      // mode leaves it alone. Unchecking then writes 128 again from progress 45, not 10.
      putInt(resolver, SCREEN_BRIGHTNESS, 10);
      box.setChecked(true);
      assertEquals(SCREEN_BRIGHTNESS_MODE_AUTOMATIC, getInt(resolver, SCREEN_BRIGHTNESS_MODE));
      assertFalse(bar.isEnabled());
      // -1 lets the window follow the system brightness again.
      assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
      assertEquals(10, getInt(resolver, SCREEN_BRIGHTNESS));
      // ea and ec are the event action and category fields of the logged hit.
      assertHitSent("ea=AutoBrightness:On", "ec=Action");

      box.setChecked(false);
      assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, getInt(resolver, SCREEN_BRIGHTNESS_MODE));
      assertTrue(bar.isEnabled());
      assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
      assertEquals(128, getInt(resolver, SCREEN_BRIGHTNESS));
      assertHitSent("ea=AutoBrightness:Off", "ec=Action");
   }

   @Test
   public void withoutLeaveAsksForItAndActsOnTheResult() throws Exception {
      setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
      start();
      // Without write access both controls are disabled and the explanatory dialog is shown.
      assertFalse(bar.isEnabled() || box.isEnabled());
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(app.getString(R.string.write_settings_permission), shadowOf(dialog).getMessage().toString());
      assertEquals(app.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // Runs the work posted by the click before the started activity is checked.
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
      assertEquals("package:de.ixravex.brightness", request.intent.getDataString());
      assertEquals(1, request.requestCode);

      // The first result arrives while access is still refused, so the controls stay disabled. The
      // second arrives after access is allowed: the activity re-reads 128 as progress 45 and
      // switches automatic mode to manual.
      shadowOf(activity).receiveResult(request.intent, 0, null);
      assertFalse(bar.isEnabled() || box.isEnabled());

      setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
      putInt(resolver, SCREEN_BRIGHTNESS, 128);
      putInt(resolver, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
      shadowOf(activity).receiveResult(request.intent, 0, null);
      assertTrue(bar.isEnabled() && box.isEnabled());
      assertEquals(45, bar.getProgress());
      assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, getInt(resolver, SCREEN_BRIGHTNESS_MODE));
   }

   @Test
   public void resumeSendsScreenView() throws Exception {
      start();
      // cd carries the screen name. setup() reaches resume, which sends this hit.
      assertHitSent("t=screenview", "cd=Image~MainActivity");
   }
}
