// Stands in for the Android support library: android.support.v4.app.LoaderManager and its
// LoaderCallbacks, over the activity's framework loader manager.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class LoaderManager {

    final android.app.LoaderManager manager;

    LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        return (Loader<D>) manager.initLoader(id, args, new Callbacks<D>(callbacks));
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        return (Loader<D>) manager.restartLoader(id, args, new Callbacks<D>(callbacks));
    }

    public void destroyLoader(int id) {
        manager.destroyLoader(id);
    }

    public interface LoaderCallbacks<D> {
        // returns a framework loader, such as android.support.v4.content.CursorLoader
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private static class Callbacks<D> implements android.app.LoaderManager.LoaderCallbacks<D> {

        private final LoaderCallbacks<D> callbacks;

        Callbacks(LoaderCallbacks<D> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        @SuppressWarnings("unchecked")
        public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
            // The loader must also be a framework Loader, or this cast fails.
            return (android.content.Loader<D>) callbacks.onCreateLoader(id, args);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onLoadFinished(android.content.Loader<D> loader, D data) {
            callbacks.onLoadFinished((Loader<D>) loader, data);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onLoaderReset(android.content.Loader<D> loader) {
            callbacks.onLoaderReset((Loader<D>) loader);
        }
    }
}
