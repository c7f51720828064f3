/*
 * Shows GPS tracks and the device's live position on a Google map, and tracks whether GPS exists,
 * is permitted and is running. Fixes come from the platform LocationManager (GPS, plus the network
 * provider above JELLY_BEAN) or, on JELLY_BEAN and older, from the fused provider through a
 * GoogleApiClient. All of them reach onLocationChanged, which keeps m_lastLocation and recenters
 * the camera while the static sMapZoomType is eCenterOnLastLocation. Recorded data is drawn by
 * showDataOnMap as a polyline with start and end markers, live samples are appended by
 * addLocationToMap, and addClosingFlagToMap closes a live track. Draggable cursor markers snap to
 * the nearest recorded sample and report it to CMainWindow.mHandler.
 */
package fourier.milab;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One onLocationChanged(Location) method satisfies both the platform and the Play services
 * LocationListener interfaces, because their signatures match, so every location source ends up in
 * the same method.
 */
public class CGpsView extends CMultiLabWindow implements android.location.LocationListener, View.OnTouchListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    final static int SDK_VERSION_TABLET_T1 = 17;
    final static int GOOGLE_MAP_TYPE_NORMAL = 1;
    final static int GOOGLE_MAP_TYPE_SATELLITE = 2;
    final static int GOOGLE_MAP_TYPE_TERRAIN = 3;
    final static int GOOGLE_MAP_TYPE_HYBRID = 4;
    /**
     * Values kept in m_GpsStatus, returned by getGpsStatus and sent as arg1 of message code 105
     * when the GPS status listener fires.
     */
    final static byte GPS_STATUS_OK = 0;
    final static byte GPS_STATUS_NOT_EXIST = 1;
    final static byte GPS_STATUS_NOT_ACTIVATED = 2;
    final static byte GPS_STATUS_NO_PERMISSION = 3;
    final static byte GPS_STATUS_FAILURE = 4;

    /**
     * Used both as the LocationManager minimum time in milliseconds and as the fused request
     * interval.
     */
    public final static short LOCATION_UPDATE_TIME_INTERVAL = 1000;//1sec
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;

    /**
     * Created only by setCursorsOnMap and compared by the drag-end handler to tell which cursor
     * was moved.
     */
    Marker m_FirstCursorMarker;
    Marker m_SecondCursorMarker;
    boolean b_useVirtualData = false;

    enum EnumMapZoomType {
        eManualMode,
        eCenterOnLastLocation,
        eCenterViewOnRoute
    }

    /**
     * Static, so every instance shares it. A user gesture sets eManualMode, the my-location button
     * sets eCenterOnLastLocation, and showDataOnMap changes eCenterViewOnRoute back to
     * eCenterOnLastLocation when there is no data.
     */
    static EnumMapZoomType sMapZoomType = EnumMapZoomType.eCenterOnLastLocation;
    private static final int MAP_PADDING = 35;
    private static final int MAP_DEFAULT_ZOOM_LEVEL = 15;
    CMainWindow m_mainWindow;
    LocationManager mLocationManager;
    LocationProvider mLocationProvider;
    GoogleMap m_mapView;
    boolean b_lastGesture_longPress = false;
    boolean b_dndMode = false;
    Drawable geoPointPic;

    /**
     * Set once in the constructor from the FEATURE_LOCATION_GPS system feature, and read by
     * enableMapActivity.
     */
    boolean    m_IsGpsOnDevice = false ;
    /**
     * Starts as GPS_STATUS_NOT_EXIST, then is overwritten by enableMapActivity and by the GPS
     * status listener.
     */
    byte m_GpsStatus = GPS_STATUS_NOT_EXIST;

    static final Handler mHandler_virtualGpsData = new Handler();
    /**
     * Created once in the constructor and reused for every track. cleanMap hides and empties it
     * instead of replacing it.
     */
    Polyline m_PolyLine = null;
    /**
     * The last sample appended by addLocationToMap, used to skip repeated positions. It is set to
     * null by addClosingFlagToMap.
     */
    Location m_LastDrawnLocation = null;

    /**
     * Start and end markers for the current track, kept so cleanMap can remove them from the map.
     */
    ArrayList<Marker> m_Markers = new ArrayList<Marker>();

    private GestureDetector gestureScanner;
    private Location m_lastLocation = null;
    private FusedLocationProviderClient mFusedLocationClient;
    private GoogleApiClient mGoogleApiClient;
    private com.google.android.gms.location.LocationRequest mLocationRequest;
    private final static int REQUEST_CHECK_SETTINGS = 10;
    private LocationCallback mLocationCallback;
    /**
     * Fallback for setCamera2FitBounds when it is called with null. It is stored only after
     * animateCamera has accepted the bounds.
     */
    private LatLngBounds mLastSavedBounds;
    /**
     * -1 means no zoom has been recorded yet.
     */
    private float lastZoomLevel = -1.f;

    /**
     * Boxed Boolean that onConnected unboxes, so it has to be set before the client connects. The
     * JELLY_BEAN path sets it to true just before buildGoogleApiClient.
     */
    private Boolean mRequestingLocationUpdates;

    /**
     * mapActivity must not be null, because addPolyline is called on it before any null check.
     * setMapMode and enableMapActivity run before geoPointPic is assigned.
     */
    public CGpsView(CMainWindow mainWindow, GoogleMap mapActivity, Drawable drawable) {
        super(mainWindow);

        m_mainWindow = mainWindow;
        mLocationManager = (LocationManager) mainWindow.getSystemService(Context.LOCATION_SERVICE);

        // See if the device has GPS.
        m_IsGpsOnDevice = m_mainWindow.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        m_mapView = mapActivity;
        setMapMode(GOOGLE_MAP_TYPE_NORMAL);
        enableMapActivity(true);
        geoPointPic = drawable;

        // route polyline
        m_PolyLine = m_mapView.addPolyline(new PolylineOptions().width(2).color(Color.BLUE).geodesic(true));
        if (m_mapView != null) {
            // Without fine or coarse permission the constructor stops here. The my-location layer
            // then stays off and no camera, button, click or marker-drag listener is installed.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            m_mapView.setMyLocationEnabled(true);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && (mGoogleApiClient != null) ) mGoogleApiClient.connect();
            // Seeds m_lastLocation from the cached GPS fix, falling back to the passive provider's
            // cache. Both can return null.
            m_lastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (m_lastLocation == null) {
                m_lastLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && (mGoogleApiClient != null)) startLocationUpdates();
            }
            try {
                // 1000 ms between GPS updates, with a 1 m minimum move; any failure
                // here is ignored.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, 1, this);
            } catch (Exception ex) {}

            m_mapView.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                }
            });

            m_mapView.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    // Only REASON_GESTURE switches to manual mode. The camera animations started
                    // by this class therefore do not cancel auto-centering.
                    if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) sMapZoomType = EnumMapZoomType.eManualMode;

                }
            });

            m_mapView.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // Return false so that we don't consume the event and the default behavior still occurs
                    // (the camera animates to the user's current position).
                    sMapZoomType = EnumMapZoomType.eCenterOnLastLocation;
                    return false;
                }
            });

            m_mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                }

            });

            // Dragging a cursor marker moves the matching cursor on the graph.
            m_mapView.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // The dropped marker is matched against the two cursor markers. Any other
                    // marker, such as a start or end flag, is ignored.
                    CGraphWindow.enDragCursorType cursor;

                    if(m_FirstCursorMarker.equals(marker)) {
                        cursor = CGraphWindow.enDragCursorType.kDrag1stCursor;
                    }
                    else if(m_SecondCursorMarker.equals(marker)){
                        cursor = CGraphWindow.enDragCursorType.kDrag2ndCursor;
                    }
                    else {
                        return;
                    }

                    CDataFolder currentCDataFolder = CDataManager.getInstance(m_mainWindow.m_logic).getCurrentDataFolder();
                    if(null != currentCDataFolder){
                        float[] floatLatArray = currentCDataFolder.getLocationData().getLatitudeValList();
                        float[] floatLonArray = currentCDataFolder.getLocationData().getLongitudeValList();
                        int validSamplesAmount = currentCDataFolder.getLocationData().getGpsLocationSamplesAmount();
                        // Linear nearest-sample search over the first validSamplesAmount samples,
                        // using great-circle distance in meters. The strict < keeps the earliest
                        // index on ties: distances 10, 4, 4 give index 1.
                        double minDistance = Double.MAX_VALUE;
                        final int TEMP_ERROR_VALUE = -1; // no matching sample found
                        int matchingSampleFromLocationData = TEMP_ERROR_VALUE;
                        double distanceBetweenPoints;

                        for (int i = 0; i < validSamplesAmount; i++)
                        {
                            distanceBetweenPoints = SphericalUtil.computeDistanceBetween(marker.getPosition(), new LatLng(floatLatArray[i], floatLonArray[i]));
                            if (distanceBetweenPoints < minDistance) {
                                minDistance = distanceBetweenPoints;
                                matchingSampleFromLocationData = i;
                            }
                        }
                        // The index stays -1 only when there are no valid samples, and in that
                        // case no message is sent.
                        if( matchingSampleFromLocationData != TEMP_ERROR_VALUE){
                            // Message code 113 carries the cursor id from getVal in arg1 and the
                            // nearest sample index in arg2.
                            Message message = Message.obtain();
                            message.what = 113;
                            message.arg1 = cursor.getVal(); //which cursor to set
                            message.arg2 = matchingSampleFromLocationData;//the specific location point of cursor
                            CMainWindow.mHandler.sendMessage(message);
                        }
                    }

                }
            });

        }
    }

    boolean isGpsOnDevice() {
        return m_IsGpsOnDevice;
    }

    /**
     * Records a zoom level without moving the camera. setMapZoom both records and animates.
     */
    public void setLastMapZoom(float zoom) {
        lastZoomLevel = zoom;
    }

    public float getaLastZoomLevel() {
        return lastZoomLevel;
    }

    public void setMapZoom(float zoom) {
        if (m_mapView != null) {
            lastZoomLevel = zoom;
            m_mapView.animateCamera(CameraUpdateFactory.zoomTo(zoom));
        };
    }

    /**
     * The mode goes straight to GoogleMap.setMapType. The GOOGLE_MAP_TYPE_* values 1 to 4 match
     * GoogleMap's MAP_TYPE_NORMAL, SATELLITE, TERRAIN and HYBRID.
     */
    void setMapMode(int mode) {
        if (m_mapView != null) {
            m_mapView.setMapType(mode);
        };
    }

    /**
     * With true, it checks GPS, registers the status listener and GPS updates, then sets up
     * network or fused updates and recenters. A missing fine permission or a disabled GPS provider
     * returns early, which skips the network, fused and recentering steps. With false, it only
     * removes this listener's LocationManager updates.
     */
    void enableMapActivity(boolean bEnable) {
        if (bEnable) {
            if (m_IsGpsOnDevice == true)
            {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    m_GpsStatus = GPS_STATUS_NO_PERMISSION;
                    return;
                }

                // Only the started and stopped events change m_GpsStatus and post message code 105
                // with the new status. Every other event returns before posting.
                mLocationManager.addGpsStatusListener(new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        switch (event) {
                            case GpsStatus.GPS_EVENT_STARTED:
                                m_GpsStatus = GPS_STATUS_OK;
                                break;
                            case GpsStatus.GPS_EVENT_STOPPED:
                                m_GpsStatus = GPS_STATUS_NOT_ACTIVATED;
                                break;
                            default:
                                return;
                        }

                        Message message = Message.obtain();
                        message.what = 105;
                        message.arg1 = m_GpsStatus;
                        CMainWindow.mHandler.sendMessage(message);
                    }
                });
                // With the GPS provider switched off, the status becomes NOT_ACTIVATED and no
                // updates are requested.
                final boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled == false) {
                    m_GpsStatus = GPS_STATUS_NOT_ACTIVATED;
                    return;
                }


                // Updates every 1000 ms with a 2 m minimum move. Each exception type maps to its
                // own status code, and status becomes OK only when the request returns normally.
                try {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, 2, this);// updat location every second
                    m_GpsStatus = GPS_STATUS_OK;
                } catch (IllegalArgumentException ex) {
                    m_GpsStatus = GPS_STATUS_NOT_EXIST;
                }
                catch (SecurityException ex2) {
                    m_GpsStatus = GPS_STATUS_NO_PERMISSION;
                }
                catch (Exception ex3) {
                    ex3.printStackTrace();
                    m_GpsStatus = GPS_STATUS_FAILURE;
                }
            }
            else {
                m_GpsStatus = GPS_STATUS_NOT_EXIST;
            }
            try {
                // Above JELLY_BEAN, network fixes come from LocationManager. Otherwise the fused
                // client and GoogleApiClient are built, and updates start in onConnected through
                // startLocationUpdates.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, 2, this);
                } else {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
                    mRequestingLocationUpdates = true;
                    buildGoogleApiClient();
                }
                // Passes every location in a fused LocationResult to onLocationChanged and ignores
                // a null result.
                mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) return;
                        for (Location location : locationResult.getLocations()) {
                            onLocationChanged(location);
                        }
                    }
                };

            } catch  (Exception nex) {

            }

            // Moves the camera to the last known fix, if there is one.
            if (m_lastLocation != null) {
                centerOnLastLocation();
            }
        }
        else {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }
    }

    public int getGpsStatus() {
        return m_GpsStatus;
    }
    Location getLastLocation() { return m_lastLocation; }

    @Override
    public void onLocationChanged(Location l)
    {
        // The first fix is stored as is and triggers message code 103. That message is sent only
        // while m_lastLocation is still null. Later fixes are filtered through
        // getReliableLocation.
        if (l != null) {
            if (m_lastLocation != null) {
                m_lastLocation = getReliableLocation(l, m_lastLocation);
            } else {
                m_lastLocation = l;
                CMainWindow.mHandler.sendEmptyMessage(103);
            }
            // Only eCenterOnLastLocation moves the camera. Manual and route modes leave it where
            // it is.
            switch (sMapZoomType) {
                case eCenterOnLastLocation:
                    centerOnLastLocation();
                    break;
                case eManualMode:
                case eCenterViewOnRoute:
                default:
                    break;
            }
        }
    }

    /**
     * Registers this object for both connection callbacks. createLocationRequest has to run before
     * startLocationUpdates, which reads mLocationRequest.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Builds a high-accuracy request at 1000 ms, with fixes accepted as often as every 500 ms.
     */
    protected void createLocationRequest() {
        mLocationRequest = new com.google.android.gms.location.LocationRequest();
        mLocationRequest.setInterval(LOCATION_UPDATE_TIME_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Throws if mRequestingLocationUpdates was never set, because it unboxes.
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Asks the settings API whether mLocationRequest can be met. On SUCCESS it either asks for
     * fine permission with request code 123, which starts no updates, or starts fused updates to
     * this object. RESOLUTION_REQUIRED shows the system dialog under REQUEST_CHECK_SETTINGS, and
     * SETTINGS_CHANGE_UNAVAILABLE does nothing.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    // SDK versions 23 and up: the accurate location permission must have been revoked via Settings.
                                    ActivityCompat.requestPermissions(m_mainWindow, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                                } else {
                                    //This method requires the ACCESS_FINE_LOCATION permission.
                                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, CGpsView.this);
                                }

                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way
                                // to fix the settings so we won't show the dialog.
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    status.startResolutionForResult(m_mainWindow, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Picks which fix to keep. An old fix that is null or exactly at 0,0 is replaced. A new GPS
     * fix always wins, and a new fix from the same provider wins. Otherwise the old fix stays.
     * Example: old GPS, new network gives old; old network, new network gives new.
     */
    Location getReliableLocation(Location newLocation, Location oldLocation) {
        if ( (oldLocation == null) || (oldLocation.getLatitude() == 0 && oldLocation.getLongitude() == 0)) return newLocation;

        // prefer GPS location over NLP
        if (newLocation.getProvider().equals(LocationManager.GPS_PROVIDER) == true) {
            return newLocation;
        }
        else if (newLocation.getProvider().equals(oldLocation.getProvider())) {
            return newLocation;
        }
        return oldLocation;
    }

    @Override
    public void onProviderEnabled(String s) {
        // Shows the provider name followed by the is_enabled string resource.
        Toast.makeText(m_mainWindow, s + " " + getResources().getString(R.string.is_enabled) + ".", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In drag mode, move events go to the main window. On UP, drag mode ends and actionUp
        // receives the view's parent.
        if (b_dndMode == true) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                m_mainWindow.actionMove(v, event);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                moveToNormalMode();
                m_mainWindow.actionUp((View) v.getParent());
            }
        }

        // Cleared before the gesture detector runs, so only a long press detected during this
        // event can make it true.
        b_lastGesture_longPress = false;
        if (gestureScanner != null) {
            gestureScanner.onTouchEvent(event);
        }

        // Consumes the event on a long press or while dragging. Otherwise the map still gets the
        // touch.
        if (b_lastGesture_longPress || b_dndMode) {
            return true;
        } else {
            return false;
        }

    }

    private void moveToNormalMode() {
        b_dndMode = false;
    }

    /**
     * Spherical-earth helpers that use the haversine formula with a mean earth radius of 6371009
     * m. Apart from the degree-based entry points, they take angles in radians.
     */
    private static class SphericalUtil {
        final static double EARTH_RADIUS = 6371009;
        /**
         * Maps n into [min, max). Example: wrap(190, -180, 180) is mod(370, 360) + -180, which is
         * -170.
         */
        static double wrap(double n, double min, double max) {
            return (n >= min && n < max) ? n : (mod(n - min, max - min) + min);
        }

        /**
         * Returns the non-negative remainder of x / m.
         * @param x The operand.
         * @param m The modulus.
         */
        static double mod(double x, double m) {
            // Java's % keeps the sign of x, so m is added and the remainder taken again. Example:
            // x = -10, m = 360 gives -10, then 350, then 350.
            return ((x % m) + m) % m;
        }

        static double havDistance(double lat1, double lat2, double dLng) {
            // Haversine of the central angle: hav of the latitude difference plus hav of the
            // longitude difference, weighted by the cosine of each latitude.
            return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
        }

        static double hav(double x) {
            double sinHalf = Math.sin(x * 0.5);
            return sinHalf * sinHalf;
        }

        static double arcHav(double x) {
            // Inverse haversine: converts a haversine value back into a central angle in radians.
            return 2 * Math.asin(Math.sqrt(x));
        }

        /**
         * Initial bearing in degrees clockwise from north, wrapped into [-180, 180). Example: from
         * (0,0) to (0,1), atan2(sin 1 degree, 0) gives 90, which is east.
         */
        public static double computeHeading(LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude);
            double fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude);
            double toLng = Math.toRadians(to.longitude);
            double dLng = toLng - fromLng;
            double heading = Math.atan2(
                    Math.sin(dLng) * Math.cos(toLat),
                    Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng));
            return wrap(Math.toDegrees(heading), -180, 180);
        }

        private static double distanceRadians(double lat1, double lng1, double lat2, double lng2) {
            return arcHav(havDistance(lat1, lat2, lng1 - lng2));
        }

        static double computeAngleBetween(LatLng from, LatLng to) {
            return distanceRadians(Math.toRadians(from.latitude), Math.toRadians(from.longitude),
                    Math.toRadians(to.latitude), Math.toRadians(to.longitude));
        }
        static double computeDistanceBetween(LatLng from, LatLng to) {
            // Central angle times radius, in meters. Example: points one degree of latitude apart
            // give 0.0174533 × 6371009, about 111195 m.
            return computeAngleBetween(from, to) * EARTH_RADIUS;
        }

        public static double computeLength(List<LatLng> path) {
            // With fewer than two points there is no segment, so the length is 0.
            if (path.size() < 2) {
                return 0;
            }
            double length = 0;
            LatLng prevLatLng = path.get(0);
            double prevLat = Math.toRadians(prevLatLng.latitude);
            double prevLng = Math.toRadians(prevLatLng.longitude);
            // The loop starts at the first point, so the first step adds a zero-length segment
            // from that point to itself.
            for (LatLng point : path) {
                double lat = Math.toRadians(point.latitude);
                double lng = Math.toRadians(point.longitude);
                length += distanceRadians(prevLat, prevLng, lat, lng);
                prevLat = lat;
                prevLng = lng;
            }
            return length * EARTH_RADIUS;
        }
    }

    private void cleanMap() {
        // clean polyline
        m_PolyLine.setVisible(false);

        // clean flags
        for(Marker marker: m_Markers){
            marker.remove();
        }
        m_Markers.clear();

        //clean cursors
        setCursorsOnMap(null, null);

        List<LatLng> m_points = m_PolyLine.getPoints();
        m_points.clear();
        m_PolyLine.setPoints(m_points);

    }

    public void showDataOnMap(CLogic.LocationData locationData) {
        int validSamplesAmount;
        cleanMap();
        // With no data, route mode falls back to following the last location, and the map
        // recenters if that is the mode. The polyline stays hidden and empty.
        if (locationData == null  || ((validSamplesAmount = locationData.getGpsLocationSamplesAmount()) == 0)) {
            if ( sMapZoomType == EnumMapZoomType.eCenterViewOnRoute) {
                sMapZoomType = EnumMapZoomType.eCenterOnLastLocation;
            }
            if ((sMapZoomType == EnumMapZoomType.eCenterOnLastLocation))
            {
                centerOnLastLocation();
            }

            return;
        }

        float[] posLatitudeArr = null;
        float[] posLongitudeArr = null;
        posLatitudeArr = locationData.getLatitudeValList();
        posLongitudeArr = locationData.getLongitudeValList();

        // re-draw polygon
        {
            // The list starts empty because cleanMap has just cleared it. With a single sample,
            // the start and end markers land on the same point.
            List<LatLng> m_points = m_PolyLine.getPoints();
            for (int i = 0; i < validSamplesAmount; i++) {
                m_points.add(new LatLng(posLatitudeArr[i], posLongitudeArr[i]));
            }
            m_PolyLine.setPoints(m_points);
            m_PolyLine.setVisible(true);

            if (m_mapView != null) {
                m_Markers.add(m_mapView.addMarker(new MarkerOptions().position(m_points.get(0)).title("start")));
                m_Markers.add(m_mapView.addMarker(new MarkerOptions().position(m_points.get(m_points.size() - 1)).title("end")));
            }
            // re-position view
             centerMapViewOnRoute(locationData);
        }


    }


    public void addLocationToMap(Location location) {
        // A sample is appended only if its latitude or longitude differs from the last drawn one,
        // so repeated positions add no vertices.
        if (m_LastDrawnLocation == null
            || m_LastDrawnLocation.getLatitude() != location.getLatitude()
            || m_LastDrawnLocation.getLongitude() != location.getLongitude()) {
            List<LatLng> m_points = m_PolyLine.getPoints();
            m_points.add(new LatLng(location.getLatitude(), location.getLongitude()));
            m_PolyLine.setPoints(m_points);

            // A single point means a new track has started, so a start flag is added and the route
            // shown.
            if (m_points.size() == 1) // we have started new path
            {
                // clean flags
                m_Markers.clear();
                Marker m = m_mapView.addMarker(new MarkerOptions().position(m_points.get(0)).title("start"));
                m_Markers.add(m);
                m_PolyLine.setVisible(true);
            }

            m_PolyLine.setPoints(m_points);
            m_LastDrawnLocation = location;
        }
    }

    /**
     * Always removes the existing cursors first. With cursor1 null, nothing is drawn, even when
     * cursor2 is given. Both markers are draggable and half transparent, and the first has the
     * higher zIndex, so it is drawn on top.
     */
    public void setCursorsOnMap(LatLng cursor1, LatLng cursor2) {
        if(m_FirstCursorMarker != null) {
            m_FirstCursorMarker.remove();
            m_FirstCursorMarker = null;
        }
        if(m_SecondCursorMarker != null){
            m_SecondCursorMarker.remove();
            m_SecondCursorMarker = null;
        }

        if (cursor1 == null)
        {
            return;
        }

        m_FirstCursorMarker = m_mapView.addMarker(new MarkerOptions().position(cursor1).zIndex(2).title("1st").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).alpha(0.4f).draggable(true));

        if (cursor2 != null)
        {
            m_SecondCursorMarker = m_mapView.addMarker(new MarkerOptions().position(cursor2).zIndex(1).title("2nd").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).alpha(0.4f).draggable(true));
        }
    }

    public void addClosingFlagToMap() {
        // Puts an end flag on the last polyline vertex, if there is one. Clearing
        // m_LastDrawnLocation makes the next live sample always appended.
        int n = m_PolyLine.getPoints().size();
        if (n > 0)
        {
            Marker m = m_mapView.addMarker(new MarkerOptions().position(m_PolyLine.getPoints().get(n - 1)).title("end"));
            m_Markers.add(m);
        }
        m_LastDrawnLocation = null;

    }


    static String getDateFromTimeSinceEpoch(long seconds) { // Friendly Time
        // Formats the value with the default-locale date-and-time style of java.text.DateFormat.
        return DateFormat.getDateTimeInstance().format(new Date(seconds));
    }

    /**
     * Pans to the location at the current zoom. The overloads below also set the zoom.
     */
    private void setCameraPosition(Location location) {
        if (m_mapView != null && location != null) {
            m_mapView.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    private void setCameraPosition(Location location, float zoomLevel) {
        if (m_mapView != null && location != null) {
            m_mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel));
        }
    }

    private void setCameraPosition(double latitude, double longitude, float zoomLevel) {
        if (m_mapView != null) {
            m_mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        }
    }

    void setCamera2FitBounds(LatLngBounds bounds) {
        // A null argument reuses the last bounds that succeeded. newLatLngBounds with padding
        // throws if the map view has not been laid out yet, and such failures are ignored.
        if (bounds == null) bounds = mLastSavedBounds;
        if (m_mapView != null && bounds != null) {
            try {
                m_mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING));
                mLastSavedBounds = bounds;
            } catch (Exception ex) {
            }
        }

    }

    public void centerMapViewOnRoute(CLogic.LocationData locationData) {
        LatLngBounds bounds;
        float[] posLatitudeArr = null;
        float[] posLongitudeArr = null;

        if (locationData == null) {
            Log.e("centerMapViewOnRoute", "Missing location data");
            return;
        }

        // Only the first validSamplesAmount entries of the arrays are valid samples.
        int validSamplesAmount = locationData.getGpsLocationSamplesAmount();
        if (validSamplesAmount == 0) {
            Log.w("centerMapViewOnRoute", "Not a single lat/lng valid data");
            return;
        }

        posLatitudeArr = locationData.getLatitudeValList();
        posLongitudeArr = locationData.getLongitudeValList();

        if (m_mapView != null) {
            // A single sample has no extent, so the camera centers on it at zoom level 15.
            if (validSamplesAmount == 1) {
                setCameraPosition(posLatitudeArr[0], posLongitudeArr[0], MAP_DEFAULT_ZOOM_LEVEL);
            } else {
                // The bounding box comes from the minimum and maximum of each coordinate. Example:
                // latitudes 32.0 and 32.1 with longitudes 34.8 and 34.9 give southwest (32.0,
                // 34.8) and northeast (32.1, 34.9), shown with 35 px padding.
                double maxLongitude = CLogic.getMaxFromFloatArray(posLongitudeArr, validSamplesAmount);
                double minLongitude = CLogic.getMinFromFloatArray(posLongitudeArr, validSamplesAmount);
                double maxLatitude = CLogic.getMaxFromFloatArray(posLatitudeArr, validSamplesAmount);
                double minLatitude = CLogic.getMinFromFloatArray(posLatitudeArr, validSamplesAmount);

                bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
                setCamera2FitBounds(bounds);
            }
        }
    }

    /**
     * Does nothing until a fix is known. Otherwise it animates to the fix at zoom level 15.
     */
    public void centerOnLastLocation() {
        if ( m_lastLocation == null) {
            return;
        }

        setCameraPosition(getLastLocation(), MAP_DEFAULT_ZOOM_LEVEL);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

}
