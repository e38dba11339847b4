package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio370355Test extends ScreenJobs {
    @Override
    Class<Audio370355> screenClass() {
        return Audio370355.class;
    }

    @Override
    String title() {
        return "Malaikat Cinta Talks";
    }

    /** Its playlist has no feed, so the screen builds it itself and offers no refresh. */
    @Override
    PlaylistStatus managerStatus() {
        return null;
    }
}
