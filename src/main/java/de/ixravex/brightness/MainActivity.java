/*
 * Lets the user set screen brightness with a seek bar, or hand it to automatic mode with a check
 * box, applying each change to this window and to the system settings. onCreate sets up the
 * analytics tracker and banner ad. It then either asks for write-settings access, or reads the
 * current system brightness into the bar and forces manual mode. Both listeners share one mapping:
 * progress 0..95 plus 5 gives a percentage, used as the window fraction and scaled to the system's
 * 0..255 value. onActivityResult repeats the initial setup once the grant screen returns, and
 * onResume reports a screen view.
 */
package de.ixravex.brightness;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends AppCompatActivity {

   /**
    * Assigned in onCreate, which runs before onResume and before either listener can fire, so
    * those uses rely on that lifecycle order.
    */
   Tracker mTracker;
   /**
    * Request code passed to startActivityForResult and matched in onActivityResult; any other code
    * is ignored there.
    */
   static final int REQUEST_WRITE_SETTINGS = 1;
   
   public void onCreate(final Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);

      // Google Analytics Start
      AnalyticsApplication application = (AnalyticsApplication) getApplication();
      mTracker = application.getDefaultTracker();
      mTracker.enableAdvertisingIdCollection(true);
      // Google Analytics Stop
      
      // Advertisement
      AdView adView = findViewById(R.id.ad);
      // Requests from the emulator and the listed devices receive test ads instead of live ones.
      AdRequest adRequest = new AdRequest.Builder()
        
        // Emulator:
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)

        // My Devices:
        .addTestDevice("50E16BE30EF21229195DE02573D4C17A")
        .addTestDevice("2117B26389980D0A52FF52DB49A02E1F")
        .addTestDevice("054BB44C6B1447A81305CFEB88BAD387")
        .addTestDevice("3C2345B0D180A75E3DF0C26C64172725")
        .addTestDevice("8CA3DC90110FE418766C1D89AF58B957")
        .addTestDevice("B69597C9547AE2710590A81C9CD3B894")
        .build();
      adView.loadAd(adRequest);

      final CheckBox autoBrightnessBox = findViewById(R.id.AutoBrightness);
      final SeekBar brightnessBar = findViewById(R.id.SeekBar01);

      // Progress runs 0..95 and every use adds 5, so brightness spans 5%..100% and never reaches
      // zero.
      brightnessBar.setMax(95);

      // From API 23 writing system settings needs a user grant. The dialog opens the system
      // screen, and the outcome arrives in onActivityResult. Until then both controls are disabled,
      // because their listeners write system settings.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
         brightnessBar.setEnabled(false);
         autoBrightnessBox.setEnabled(false);
         new AlertDialog.Builder(this)
         .setMessage(R.string.write_settings_permission)
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the grant screen for this app alone rather than the full
                  // list of apps.
                  intent.setData(Uri.parse("package:" + getPackageName()));
                  try {
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  } catch (Exception e) {
                     // If the screen cannot be opened, both controls stay disabled until this
                     // activity is created again.
                     Log.e("MainActivity", "error starting permission intent", e);
                  }
               }
            }).show();
      } else {
         try {
            final int brightness = Settings.System.getInt(getContentResolver(),
              Settings.System.SCREEN_BRIGHTNESS);
            // Inverse of the write mapping: system value 128 gives 12800/255 = 50.2, minus 5 is
            // 45.2, so progress 45. A value of 10 gives -1.08, which rounds to -1, and the bar
            // clamps that to 0. The progress listener is not registered yet, so nothing is written
            // back.
            brightnessBar.setProgress(Math.round(brightness * 100 / 255.0f - 5));
         } catch (Settings.SettingNotFoundException e) {
            Log.e("Ixravex", "Getting current brightness", e);
         }
         // Toggling here fires nothing because the checkbox listener is registered later, so
         // manual mode is written directly below instead.
         if (autoBrightnessBox.isChecked())
         {
            autoBrightnessBox.toggle();
         }
         Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
           Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
      }

      brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         public void onProgressChanged(SeekBar seekBar, int progress,
           boolean fromUser) {
            Log.d("Ixravex", "Progress: " + ((progress + 5) / 100f));
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Window brightness takes a fraction: progress 45 gives 0.50.
            lp.screenBrightness = ((progress + 5) / 100f);
            getWindow().setAttributes(lp);
            // The system value uses 0..255: progress 45 gives 50*255/100 = 127.5, rounded to 128,
            // and progress 95 gives 255. This also runs for programmatic changes, since fromUser
            // is not checked.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
              Math.round((progress + 5) * 255 / 100f));
         }

         public void onStartTrackingTouch(SeekBar seekBar) {
            /* DO NOTHING */
         }

         public void onStopTrackingTouch(SeekBar seekBar) {
            /* DO NOTHING */
         }
      });

      autoBrightnessBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The bar is disabled while automatic mode is on, so it cannot write a manual value.
            brightnessBar.setEnabled(!isChecked);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
              !isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL :
              Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE drops this window's override so the automatic system level
            // shows; otherwise the bar's value is reapplied.
            lp.screenBrightness = isChecked ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE :
              (brightnessBar.getProgress() + 5) / 100f;
            getWindow().setAttributes(lp);
            // The stored manual level is rewritten only when leaving automatic mode.
            if (!isChecked) {
               Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                 Math.round((brightnessBar.getProgress() + 5) * 255 / 100f));
            }
            mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("Action")
              .setAction("AutoBrightness:" + (isChecked ? "On" : "Off"))
              .build());
         }
      });
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
         // Rechecks the grant because the user may have backed out without allowing it; below API
         // 23 no grant is needed and the else branch runs.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            findViewById(R.id.SeekBar01).setEnabled(false);
            findViewById(R.id.AutoBrightness).setEnabled(false);
         } else {
            final SeekBar brightnessBar = findViewById(R.id.SeekBar01);
            final CheckBox autoBrightnessBox = findViewById(R.id.AutoBrightness);
            brightnessBar.setEnabled(true);
            autoBrightnessBox.setEnabled(true);
            try {
               final int brightness = Settings.System.getInt(getContentResolver(),
                 Settings.System.SCREEN_BRIGHTNESS);
               // Unlike in onCreate, the progress listener is already set, so this also writes the
               // rounded value back to the system and the window.
               brightnessBar.setProgress(Math.round(brightness * 100 / 255.0f - 5));
            } catch (final Settings.SettingNotFoundException e) {
               Log.e("Ixravex", "Getting current brightness", e);
            }
            if (autoBrightnessBox.isChecked()) {
               // Here the checkbox listener fires, so toggling also writes manual mode, reapplies
               // the bar value and sends an analytics event.
               autoBrightnessBox.toggle();
            }
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
              Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
         }
         break;
      }
   }

   @Override
   protected void onResume() {
      mTracker.setScreenName("Image~MainActivity");
      // Sends a screen view hit on every resume, including the return from the grant screen.
      mTracker.send(new HitBuilders.ScreenViewBuilder().build());
      super.onResume();
   }
}
