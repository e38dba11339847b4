package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread. Screens hold the running one so they can
 * cancel it; a cancelled task reports nothing.
 */
public abstract class BackgroundLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
