package com.bravenix.sholawat.walisongo;

import android.os.AsyncTask;

// SHELL: compiles only; written under issue 5.
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
}
