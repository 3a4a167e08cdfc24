package com.sysator.twice.ChargeWatchdog;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;

import com.android.vending.billing.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** The phone's part under Robolectric: playable media, the store's billing service, the launcher. */
public final class Phone {
    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts locked, makes sounds playable and binds the store's billing service to the intent the app binds. */
    public static void prepare(IBinder store) throws ReflectiveOperationException {
        // UnlockUtils caches its answer in statics, which outlive a test's preferences
        Field requested = UnlockUtils.class.getDeclaredField("alreadyRequested");
        requested.setAccessible(true);
        requested.setBoolean(null, false);
        // a phone plays any sound but an empty URI, which names none
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
                dataSource.equals(DataSource.toDataSource("")) ? null : new ShadowMediaPlayer.MediaInfo(200, 0));
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "StoreBillingService"), store);
    }

    public static void prepare() throws ReflectiveOperationException {
        prepare(new StoreBillingService());
    }

    /** Starts the manifest's launcher activity, as the phone's home screen does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        return Robolectric.buildActivity(cls, main.setClassName(app(), cls.getName())).setup();
    }

    /** Creates and starts the service the app asked the system to start. */
    public static WatchdogService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(WatchdogService.class, intent).create().startCommand(0, 1).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
