/*
 * Hands the shared ScreenJobs checks the screen class Audio370332, the action-bar title it should
 * show, and the stored status that its playlist manager reads back through readStatus.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio370332Test extends ScreenJobs {
    @Override
    Class<Audio370332> screenClass() {
        return Audio370332.class;
    }

    @Override
    String title() {
        return "Malaikat Cinta Radio";
    }

    @Override
    PlaylistStatus managerStatus() {
        // The status is read from the application context, not from a screen, so it can be checked
        // after the screen is gone.
        return Audio370332_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }
}
