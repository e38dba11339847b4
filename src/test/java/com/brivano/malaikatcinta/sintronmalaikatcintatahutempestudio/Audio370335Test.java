/*
 * Hands the shared ScreenJobs checks the screen class Audio370335, its expected title, and the
 * stored status that its playlist manager reports through getStoredStatus.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio370335Test extends ScreenJobs {
    @Override
    Class<Audio370335> screenClass() {
        return Audio370335.class;
    }

    @Override
    String title() {
        return "Malaikat Cinta Songs";
    }

    @Override
    PlaylistStatus managerStatus() {
        // The status comes from the application context, so it stays readable without a live
        // screen.
        return Audio370335_PlaylistManager.getStoredStatus(RuntimeEnvironment.getApplication());
    }
}
