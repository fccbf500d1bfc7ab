/*
 * Drives a full app start and prints the action bar title followed by the text of each grid cell
 * in bracketed lines.
 */
package com.Jalteria.djkaliasiskaft86losdol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): Robolectric plays the host, as Android would. It creates and resumes
 * the launcher activity, binds its service, runs the playlist manager intents it starts, and
 * prints what the screen shows. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created here and its binder registered, so the activity's bindService
        // returns this same instance.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audioplayer_1601875354_8ea781beb3 player =
                Robolectric.buildActivity(Audioplayer_1601875354_8ea781beb3.class).setup().get();
        // Drains the started services in order. Only playlist manager intents are run; other
        // services are taken and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(
                    Audioplayer_1601875354_8ea781beb3_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(
                        Audioplayer_1601875354_8ea781beb3_PlaylistManager.class, intent)
                        .create().startCommand(0, 1);
            }
            // Runs main-thread work that the manager posted, such as local broadcasts, so the
            // player can update before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView grid = player.findViewById(R.id.track_grid);
        // Measures and lays out the grid at a fixed 1080 by 1920 size, so its children exist to be
        // printed.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        System.out.println("== " + player.getSupportActionBar().getTitle() + " ==");
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Assumes every grid child is a TextView.
            System.out.println("[" + ((TextView) grid.getChildAt(i)).getText() + "]");
        }
    }
}
