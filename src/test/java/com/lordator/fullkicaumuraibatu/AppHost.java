package com.lordator.fullkicaumuraibatu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's part, played for the app under Robolectric: it creates AudioService and binds the
 * screens to it, and hands each started service its intents.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    AppHost() {
        // Robolectric's MediaPlayer is told how long every source plays: three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs what is due on the main thread and hands started services their intents, until none is left. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())) {
                handle(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get(), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands an IntentService one intent on this thread, as its worker thread would. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Lets the given time pass, then runs what is due. */
    void pass(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run();
    }

    /**
     * Lets Android's own Activity code run for managed dialogs, as on a device: a dialog is
     * prepared on every show, dismissed on remove, and saved and restored with its activity.
     * Test classes that open screens register it with {@code @Config(shadows = ...)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected void showDialog(int id) {
            Shadow.directlyOn(realActivity, Activity.class, "showDialog", ClassParameter.from(int.class, id));
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Shadow.directlyOn(realActivity, Activity.class, "showDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Bundle.class, args));
        }

        @Implementation
        protected void dismissDialog(int id) {
            Shadow.directlyOn(realActivity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
        }

        @Implementation
        protected void removeDialog(int id) {
            Shadow.directlyOn(realActivity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
        }
    }
}
