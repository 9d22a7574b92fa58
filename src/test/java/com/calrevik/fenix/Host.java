package com.calrevik.fenix;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part that Robolectric leaves out: runs the station stand-in (stubs/station.py),
 * starts the launcher activity from the manifest, creates the real StreamService for its bind and
 * hands it the start command.
 */
final class Host
{
    private static Process station;

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<StreamService> service;
    ActivityController<? extends MainActivity> screen;
    MainActivity activity;
    Intent started;
    final List<String> statuses = new ArrayList<>();

    MainActivity launch() throws Exception
    {
        startStation();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        service = Robolectric.buildService(StreamService.class).create();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class), service.get().mMessenger.getBinder());
        screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher);
        activity = screen.create().get();
        // Each status the screen shows, from before the service connects.
        ((TextView) activity.findViewById(R.id.lblStatus)).addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s)
            {
                statuses.add(s.toString());
            }
        });
        screen.start();
        // Robolectric's bindService creates no service: the one above gets the bind that the screen
        // sends before the connection is delivered, then the start command.
        started = shadowOf(app).peekNextStartedService();
        service.get().onBind(started);
        service.withIntent(started).startCommand(0, 1);
        screen.postCreate(null).resume().visible();
        return activity;
    }

    String status()
    {
        return ((TextView) activity.findViewById(R.id.lblStatus)).getText().toString();
    }

    /** Moves the clock of the main looper while the player's own thread works, until done. */
    static void until(BooleanSupplier done) throws InterruptedException
    {
        for (int waited = 0; !done.getAsBoolean(); waited += 10) {
            if (waited > 20_000) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The service is destroyed after each test: media3 keeps session ids for the whole JVM. */
    void close()
    {
        ShadowLooper.idleMainLooper();
        service.destroy();
    }

    private void startStation() throws Exception
    {
        Uri page = Uri.parse(app.getString(R.string.radio_url));
        if (station == null) {
            station = new ProcessBuilder("python3", "stubs/station.py", String.valueOf(page.getPort()))
                    .redirectOutput(new File("target/station.log")).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(station::destroy));
        }
        for (int tries = 0; ; tries++) {
            try (Socket ignored = new Socket(page.getHost(), page.getPort())) {
                return;
            } catch (java.io.IOException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
