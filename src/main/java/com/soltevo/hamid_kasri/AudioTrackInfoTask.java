package com.soltevo.hamid_kasri;

import android.os.AsyncTask;

/**
 * Base of the track-info loaders (MetadataLoader, AssetMetadataLoader, RemoteTrackInfoTask): the
 * screens keep the running one in a single field and cancel it when the progress dialog is closed.
 * A cancelled loader reports nothing, because AsyncTask then skips onPostExecute.
 */
abstract class AudioTrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
