// Stands in for the Android support library: android.support.v4.app.LoaderManager under its
// obfuscated name z (callbacks z.a), over the activity's framework loader manager.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.a.e;

public class z {

    final android.app.LoaderManager manager;

    z(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    // initLoader
    @SuppressWarnings("unchecked")
    public <D> e<D> a(int id, Bundle args, a<D> callbacks) {
        return (e<D>) manager.initLoader(id, args, new Callbacks<D>(callbacks));
    }

    // restartLoader
    @SuppressWarnings("unchecked")
    public <D> e<D> b(int id, Bundle args, a<D> callbacks) {
        return (e<D>) manager.restartLoader(id, args, new Callbacks<D>(callbacks));
    }

    // destroyLoader
    public void a(int id) {
        manager.destroyLoader(id);
    }

    // LoaderCallbacks
    public interface a<D> {
        // onCreateLoader: returns a framework loader, such as android.support.v4.a.d
        e<D> a(int id, Bundle args);

        // onLoadFinished
        void a(e<D> loader, D data);

        // onLoaderReset
        void a(e<D> loader);
    }

    private static class Callbacks<D> implements android.app.LoaderManager.LoaderCallbacks<D> {

        private final a<D> callbacks;

        Callbacks(a<D> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        @SuppressWarnings("unchecked")
        public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
            return (android.content.Loader<D>) (Object) callbacks.a(id, args);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onLoadFinished(android.content.Loader<D> loader, D data) {
            callbacks.a((e<D>) loader, data);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onLoaderReset(android.content.Loader<D> loader) {
            callbacks.a((e<D>) loader);
        }
    }
}
