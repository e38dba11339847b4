/*
 * Walks every activity that the package manager resolves for the launcher intent and launches each
 * through Device. It then waits until that screen's RecyclerView has an adapter with rows, and
 * prints the screen title and every track. It lays the list out, taps row 0, waits for the player
 * to be prepared, and prints the player state and the controls' title. Each screen ends by sending
 * the player's stop action to AudioService and tearing down the activity before the next one
 * starts.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric as the launcher does, with the stub server running: each launcher
 * screen of the manifest is opened, its track list shown, and its first track played.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void startEveryLauncherScreen() throws Exception {
        Device device = new Device();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
        for (ResolveInfo entry : device.app.getPackageManager().queryIntentActivities(main, 0)) {
            ActivityController<? extends Activity> controller =
                device.launch(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
            AndromoActivity screen = (AndromoActivity)controller.get();
            final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
            device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            System.out.println("== " + entry.activityInfo.name + ": " + screen.getSupportActionBar().getTitle());
            PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                System.out.println("   " + (i + 1) + ". " + adapter.getItem(i).title + "  <" + adapter.getItem(i).uri + ">");
            }
            // Without a measure and layout pass the RecyclerView has created no rows, and
            // findViewHolderForAdapterPosition(0) would return null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            // The click goes through the listener the adapter set on the row, which passes
            // position 0 to its ItemClickListener.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            device.waitFor(() -> device.player.isPrepared());
            ShadowLooper.idleMainLooper();
            TextView controls = (TextView)screen.findViewById(R.id.track_title);
            System.out.println("   tapped 1: the player is " + device.player.getState() + " \""
                + device.player.getNowPlayingText() + "\"" + (controls != null ? ", the controls show \"" + controls.getText() + "\"" : ""));
            device.player.startService(new Intent(device.player.getStopAction(), null, screen, AudioService.class));
            device.runner.deliverStarts();
            ShadowLooper.idleMainLooper();
            // Takes the screen through its remaining lifecycle steps in order before the loop
            // launches the next one.
            controller.pause().stop().destroy();
        }
    }
}
