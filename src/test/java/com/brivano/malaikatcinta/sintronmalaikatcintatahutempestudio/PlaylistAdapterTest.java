/*
 * Checks which context-menu groups PlaylistAdapter gives each row of the three-track playlist from
 * PlaylistTest.threeTracks, depending on the track's kind and on the AudioCacheMap registered with
 * AudioCacheService. groups wraps the shared adapter in a real RecyclerView, lays it out, builds
 * one row's context menu and reads the group ids back in menu order. Each test registers its cache
 * map before reading any menu, because the menus differ with and without one.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ContextMenu;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * The uri of track index 1 in threeTracks, so status, progress and flag changes keyed on it
     * show up in row 1's menu.
     */
    private static final String FILE = "http://127.0.0.1:8089/media/b.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map whose status, progress and flag the first test changes between two menu reads.
     */
    private final AudioCacheMap cache = new AudioCacheMap(null);
    /**
     * Both listeners do nothing, because only the context menus are inspected here.
     */
    private final PlaylistAdapter adapter = new PlaylistAdapter(app, position -> { }, (menu, position) -> { },
        PlaylistTest.threeTracks("p"), R.layout.audio_list_row_audio370332);

    /** The groups of a row's context menu, which pick the screens' actions. */
    private List<Integer> groups(int position) {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // An exact measure and layout make the RecyclerView create and bind view holders; without
        // them findViewHolderForAdapterPosition returns null and the next step fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenu menu = new ContextMenuBuilder(app);
        // Fills the menu from the row's view as a long press would, so the groups come from
        // whatever listener the adapter attached.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void aCacheableTracksMenuFollowsItsCacheStatus() {
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // With a map registered and nothing recorded for FILE, row 1 offers groups 14, 11, 12 in
        // that order; each later step changes the cache entry and expects the menu to change with
        // it.
        assertEquals(Arrays.asList(14, 11, 12), groups(1));
        cache.setStatus(FILE, CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList(13), groups(1));
        cache.setStatus(FILE, CacheItem.Status.STREAMING);
        cache.setProgress(FILE, 900);
        // Streaming with progress 900 gives five groups, while downloading gave a single one.
        assertEquals(Arrays.asList(16, 17, 18, 11, 12), groups(1));
        cache.setStatus(FILE, CacheItem.Status.PAUSED);
        cache.setFlag(FILE, true);
        assertEquals(Arrays.asList(15, 17, 18, 19), groups(1));
    }

    @Test
    public void assetsAndLiveStreamsHaveNoCacheItems() {
        // With no map registered, the asset track at row 0 and the live stream at row 2 both get
        // empty menus.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        assertEquals(Arrays.asList(), groups(0));
        assertEquals(Arrays.asList(), groups(2));
    }
}
