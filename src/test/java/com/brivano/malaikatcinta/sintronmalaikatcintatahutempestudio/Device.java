package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device in a screen test: mounted storage, the media its player and metadata reader know, a
 * media store, the stub server on this machine, and the app's services, run by a
 * {@link ServiceRunner}. It starts screens the way the launcher does.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceRunner runner;
    final AudioCacheService cache;
    final AudioService player;
    final FakeMediaStore mediaStore;

    Device(String... broadcasts) throws Exception {
        StubServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's only asset is its chime; the device knows any asset file descriptor as it, and
        // any track as three seconds of audio.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        mediaStore = FakeMediaStore.install();
        runner = new ServiceRunner().listen(broadcasts);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Playlist.clearPending();
        cache = runner.service(AudioCacheService.class);
        player = runner.service(AudioService.class);
    }

    /** Starts the screen from its launcher entry in the manifest. */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                return Robolectric.buildActivity(screen, main.setClassName(app, entry.activityInfo.name)).setup();
            }
        }
        throw new AssertionError(screen.getName() + " is not a launcher entry of the manifest");
    }

    void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        runner.waitFor(condition);
    }
}
