package fourier.milab;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/**
 * Robolectric's LocationManager refuses GpsStatus listeners above API level 30; on a device, for an
 * app targeting an SDK below 31 as this one does, the listener is added. Registered in
 * robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowLocationManagerAsOnDevice extends ShadowLocationManager {

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        Set<GpsStatus.Listener> listeners = ReflectionHelpers.getField(this, "gpsStatusListeners");
        listeners.add(listener);
        return true;
    }
}
