// Stand-in for Play services' map engine (Google Play services is not on a Robolectric host): a MapView
// hands the app's callback a map of its own, over MapEngine. Registered in robolectric.properties.
package standin.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {

    private static MapEngine engine;

    /**
     * Play services would put its map's own view in here; the stand-in draws none, and the real
     * one would put Play services' "won't run" message in its place.
     */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    /** The map answers later, on the main looper, as Play services does once its engine is up. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        MapEngine made = new MapEngine();
        engine = made;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(made.map));
    }

    /** The engine of the map handed out last. */
    public static MapEngine engine() {
        return engine;
    }

    @Resetter
    public static void reset() {
        engine = null;
    }
}
