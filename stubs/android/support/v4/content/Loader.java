// Stands in for the Android support library: android.support.v4.content.Loader (as a type; its
// objects are framework loaders, such as CursorLoader).
package android.support.v4.content;

/**
 * An interface here; the support library's Loader is a class.
 */
public interface Loader<D> {

    int getId();
}
