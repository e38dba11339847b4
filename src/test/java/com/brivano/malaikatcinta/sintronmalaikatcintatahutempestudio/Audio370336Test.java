/*
 * Hands the shared ScreenJobs checks the screen class Audio370336, its expected title, and the
 * stored status that its playlist manager reports through getStatus.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio370336Test extends ScreenJobs {
    @Override
    Class<Audio370336> screenClass() {
        return Audio370336.class;
    }

    @Override
    String title() {
        return "Malaikat Cinta Live";
    }

    @Override
    PlaylistStatus managerStatus() {
        // The status comes from the application context, so it stays readable without a live
        // screen.
        return Audio370336_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }
}
