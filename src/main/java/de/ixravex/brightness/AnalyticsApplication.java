/*
 * Gives the app one shared analytics tracker, built from the tracking-id string resource and
 * reused afterwards, with synchronized access so concurrent callers cannot create two.
 */
package de.ixravex.brightness;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {

   private Tracker mTracker;

   // The app's one tracker, created on the first call.
   synchronized public Tracker getDefaultTracker() {
      if (mTracker == null) {
         mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
      }
      return mTracker;
   }
}
