// Stands in for the Android support library: android.support.v4.content.Loader under its
// obfuscated name e (as a type; its objects are framework loaders, such as d).
package android.support.v4.a;

public interface e<D> {

    // getId
    int n();
}
