// Stand-in for Play services' map engine (Google Play services is not on a Robolectric host): it plays
// its part behind the real GoogleMap, Polyline, Marker and camera factory classes. The map keeps its
// type and its camera, which the camera factory's updates move; a polyline keeps its points, a marker
// its position, and the camera factory records the bounds asked for.
package standin.maps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Builds a GoogleMap over a reflective Proxy delegate and, on each construction, writes fresh
 * proxy delegates into the static fields of CameraUpdateFactory and BitmapDescriptorFactory, so
 * the newest engine takes over both factories. Each camera update the factory hands out is an
 * empty proxy, keyed in the shared MOVES map to the move it stands for; moveCamera and
 * animateCamera look that move up and apply it to this engine's camera. Polylines keep only their
 * points and markers only their position.
 */
public final class MapEngine {
    public int mapType;
    public LatLngBounds bounds;
    public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    public final GoogleMap map;

    /** The camera moves that the camera factory made, by the update it handed out for each. */
    private static final Map<Object, UnaryOperator<CameraPosition>> MOVES = Collections.synchronizedMap(new IdentityHashMap<>());

    MapEngine() {
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (method, args) -> {
            if (method.getName().equals("setMapType")) {
                mapType = (Integer) args[0];
                return null;
            }
            if (method.getName().equals("getMapType")) {
                return mapType;
            }
            if (method.getName().equals("addPolyline")) {
                return polyline(((PolylineOptions) args[0]).getPoints());
            }
            if (method.getName().equals("addMarker")) {
                return marker(((MarkerOptions) args[0]).getPosition());
            }
            if (method.getName().equals("getCameraPosition")) {
                return camera;
            }
            // The move takes effect at once, and any duration or callback argument is ignored,
            // whereas Google Maps animates over time and calls the callback's onFinish when done.
            if (method.getName().startsWith("animateCamera") || method.getName().equals("moveCamera")) {
                camera = MOVES.get(args[0]).apply(camera);
                return null;
            }
            return NOTHING;
        }));
        setFactoryDelegate(CameraUpdateFactory.class, (method, args) -> {
            UnaryOperator<CameraPosition> move;
            switch (method.getName()) {
                case "zoomTo":
                    move = c -> new CameraPosition(c.target, (Float) args[0], c.tilt, c.bearing);
                    break;
                case "newLatLng":
                    move = c -> new CameraPosition((LatLng) args[0], c.zoom, c.tilt, c.bearing);
                    break;
                case "newLatLngZoom":
                    move = c -> new CameraPosition((LatLng) args[0], (Float) args[1], c.tilt, c.bearing);
                    break;
                // Only the centre follows the bounds and the zoom stays as it was, whereas Google
                // Maps picks the zoom that fits the bounds, with their padding, into the view.
                case "newLatLngBounds":
                    bounds = (LatLngBounds) args[0];
                    move = c -> new CameraPosition(((LatLngBounds) args[0]).getCenter(), c.zoom, c.tilt, c.bearing);
                    break;
                default:
                    return NOTHING;
            }
            Object update = proxy(method.getReturnType(), (m, a) -> NOTHING);
            MOVES.put(update, move);
            return update;
        });
        setFactoryDelegate(BitmapDescriptorFactory.class, (method, args) -> NOTHING);
    }

    private static Object polyline(List<LatLng> initial) {
        List<LatLng> points = new ArrayList<>(initial);
        return proxy(delegateTypeOf(com.google.android.gms.maps.model.Polyline.class), (method, args) -> {
            if (args != null && args.length == 1 && args[0] instanceof List) {
                points.clear();
                points.addAll((List<LatLng>) args[0]);
                return null;
            }
            if (method.getReturnType() == List.class) {
                return new ArrayList<>(points);
            }
            return NOTHING;
        });
    }

    private static Object marker(LatLng initial) {
        LatLng[] position = {initial};
        return proxy(delegateTypeOf(com.google.android.gms.maps.model.Marker.class), (method, args) -> {
            if (args != null && args.length == 1 && args[0] instanceof LatLng) {
                position[0] = (LatLng) args[0];
                return null;
            }
            if (method.getReturnType() == LatLng.class) {
                return position[0];
            }
            return NOTHING;
        });
    }

    /** The interface a model class wraps: the type of its constructor's one parameter. */
    private static Class<?> delegateTypeOf(Class<?> model) {
        for (Constructor<?> c : model.getConstructors()) {
            if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isInterface()) {
                return c.getParameterTypes()[0];
            }
        }
        throw new AssertionError(model.toString());
    }

    /** Fills the factory's static delegate, as MapsInitializer does once Play services is up. */
    private static void setFactoryDelegate(Class<?> factory, Answer answer) {
        try {
            for (Field f : factory.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) {
                    f.setAccessible(true);
                    f.set(null, proxy(f.getType(), answer));
                    return;
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no delegate in " + factory);
    }

    interface Answer {
        Object answer(Method method, Object[] args) throws Throwable;
    }

    private static final Object NOTHING = new Object();

    /**
     * A remote interface's stand-in: the answer decides; where it has nothing to say, a
     * remote-interface result is another such stand-in, a comparison with a stand-in of the
     * same kind is identity, and anything else is the type's zero.
     */
    static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return p == args[0];
                    case "hashCode":
                        return System.identityHashCode(p);
                    default:
                        return type.getSimpleName() + " stand-in";
                }
            }
            Object result = answer.answer(method, args);
            if (result != NOTHING) {
                return result;
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class && args != null && args.length == 1 && args[0] != null
                    && args[0].getClass() == p.getClass()) {
                return p == args[0];
            }
            if (r == IBinder.class) {
                return new Binder();
            }
            if (r.isInterface() && IInterface.class.isAssignableFrom(r)) {
                return proxy(r, (m, a) -> NOTHING);
            }
            if (r == boolean.class) return false;
            if (r == int.class) return System.identityHashCode(p);
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            if (r == String.class) return "";
            return null;
        }));
    }
}
