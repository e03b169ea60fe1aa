package com.pelvofen.mailapplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android would: delivers the boot broadcast (the services it
 * starts run), then opens the activity named by -Dstart.activity
 * (a class name, or ".activity.WebActivity" relative to the package, as in the manifest; the
 * launcher .activity.MainActivity when it is not given) with the
 * string extras -Dstart.extra.KEY=VALUE, prints the log, and draws the window into
 * target/KEY.png, where KEY is the activity's simple name.
 * Run: mvn -q test -Dtest=Start [-Dstart.activity=.activity.WebActivity -Dstart.extra.url=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Sends android.util.Log output to the console, so the run prints the app's log.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("start.activity", ".activity.MainActivity");
        // A leading dot is resolved against the package name, as in the manifest:
        // ".activity.MainActivity" becomes "<package>.activity.MainActivity".
        if (name.startsWith("."))
            name = context.getPackageName() + name;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(context, name));
        // Every property with the start.extra. prefix becomes a string extra; -Dstart.extra.url=x
        // gives the extra "url" with the value "x".
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("start.extra."))
                intent.putExtra(key.substring("start.extra.".length()), System.getProperty(key));
        }
        // Android starts only activities that the manifest declares
        context.getPackageManager().getActivityInfo(intent.getComponent(), 0);

        // Boot runs before the activity is built, so services started by boot receivers have run
        // by the time the activity opens.
        boot(context);

        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // let background work (loaders, tasks) hand its results to the main thread
        for (int n = 0; n < 20; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets threads outside the main looper post their results before the next
            // idle; 20 rounds of 50 ms allow about one second.
            Thread.sleep(50);
        }

        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup() having laid the
        // window out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: " + name + (activity.isFinishing() ? " (finished)" : "") + ", window drawn to " + png.getAbsolutePath());
    }

    /**
     * The device has just booted: the boot broadcast goes to the receivers the manifest names for
     * it, and the services they start run as Android would run them.
     */
    private static void boot(Context context) throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Each receiver the manifest registers for boot is made with its no-argument constructor
        // and called on this thread with the application context.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, boot);
        }
        Intent started;
        // Runs queued services until none is left, including services that a started service
        // queues in turn.
        while ((started = shadowOf((Application) context).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            // No flags and start id 1, as for a first start.
            ServiceController<? extends Service> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            // A service that stopped itself is destroyed, as Android would destroy it; a service
            // still running is left alive.
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) {
                service.destroy();
            }
            System.out.println("Start: " + type.getSimpleName() + " started by the boot broadcast, "
                    + (stopped ? "stopped itself" : "running"));
        }
    }
}
