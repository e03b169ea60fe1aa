// Stands in for the Android support library: android.support.v4.app.LoaderManager and its
// LoaderCallbacks (the work is done in z; the plain callbacks are z.a callbacks).
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.a.e;
import android.support.v4.content.Loader;

public class LoaderManager extends z {

    LoaderManager(android.app.LoaderManager manager) {
        super(manager);
    }

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        return (Loader<D>) a(id, args, callbacks);
    }

    public interface LoaderCallbacks<D> extends z.a<D> {

        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);

        @Override
        default e<D> a(int id, Bundle args) {
            return onCreateLoader(id, args);
        }

        @Override
        default void a(e<D> loader, D data) {
            onLoadFinished((Loader<D>) loader, data);
        }

        @Override
        default void a(e<D> loader) {
            onLoaderReset((Loader<D>) loader);
        }
    }
}
