package fourier.milab;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talvatra.lab_mate.EnumSensors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.labmate.LabMateStandIn;
import standin.maps.MapEngine;
import standin.maps.ShadowMapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GPS map, video sync and the video metadata service.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndVideoTest {

    private MilabHost host;
    private ServiceMetaDataRetriver service;

    @After
    public void close() throws Exception {
        if (host != null) {
            host.close();
        }
        forgetTheVideoViewOfItsWindow();
    }

    /**
     * Bound through MetaDataLoaderServiceBound, the service answers a video file's duration
     * and the frame at a requested time (FFmpegMediaMetadataRetriever stand-in over Robolectric's
     * MediaMetadataRetriever shadow).
     */
    @Test
    public void theMetadataServiceReturnsTheDurationAndAFrameOfAVideo() throws Exception {
        String video = "/sdcard/milab/run_1.mp4";
        DataSource source = DataSource.toDataSource(video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        frame.setPixel(1, 2, Color.RED);
        ShadowMediaMetadataRetriever.addFrame(source, 1500 * 1000L, frame);
        bindTheMetadataServiceAsTheSystemDoes();

        List<String> events = Collections.synchronizedList(new ArrayList<>());
        List<MetaDataLoaderServiceBound.MetaData> answers = Collections.synchronizedList(new ArrayList<>());
        MetaDataLoaderServiceBound loader = new MetaDataLoaderServiceBound();
        loader.startService(MilabHost.app());
        loader.registerMetaDataListener(new MetaDataLoaderServiceBound.IMetaDataLoader() {
            @Override
            public void onDataSourceLoaded(boolean bLoaded) {
                events.add("loaded " + bLoaded);
            }

            @Override
            public void onMetaDataLoaded(MetaDataLoaderServiceBound.MetaData data) {
                answers.add(data);
            }

            @Override
            public void onServiceRegistered() {
                events.add("registered");
            }
        });
        loader.setDataSource(video);
        loader.start();
        MetaDataLoaderServiceBound.MetaDataLoadRequest request = new MetaDataLoaderServiceBound.MetaDataLoadRequest(1500);
        ArrayList<String> keys = new ArrayList<>();
        keys.add("duration");
        request.setRequestMetaData(keys);
        loader.addRequst(request);

        long end = System.currentTimeMillis() + 5000;
        while (answers.size() < 2 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        loader._cancel();
        loader.join(2000);

        assertEquals("[registered, loaded true]", events.toString());
        assertEquals(2, answers.size());
        // the frame crosses the service's Messenger as a parcel: the same picture, another object
        Bitmap answered = answers.get(0).getFrameBitmap();
        assertEquals(4, answered.getWidth());
        assertEquals(3, answered.getHeight());
        assertEquals(Color.RED, answered.getPixel(1, 2));
        HashMap<String, String> metadata = answers.get(1).getKeyToDataMap();
        assertEquals("9000", metadata.get("duration"));
        // the service's kill message ends the service's own process, not the app's
        assertEquals("fourier.milab:metadata", MilabHost.app().getPackageManager()
                .getServiceInfo(new ComponentName(MilabHost.app(), ServiceMetaDataRetriver.class), 0).processName);
    }

    /**
     * With Google Maps installed the main window hosts the map fragment. Once the map is up
     * (Play services' part, played by the map engine stand-in; the fragment's own onMapReady hands
     * it on) the options dialog sets the map type and the centring; a GPS run waits for the map's
     * first fix; and the GPS samples of the run become the route the map draws at the run's end,
     * its camera bounds, the marker of a cursor placed on the graph, and the route of the saved
     * experiment opened again.
     */
    @Test
    public void gpsSamplesOfARunBecomeTheRouteAndTheCursorMarkerOnTheMap() {
        PackageManager pm = MilabHost.app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        LocationManager locations = (LocationManager) MilabHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));

        MapViewFragment fragment = (MapViewFragment) host.main.getSupportFragmentManager()
                .findFragmentByTag(MapViewFragment.class.getName());
        assertNotNull("the map fragment", fragment);
        assertNotNull("its map view", fragment.mMapViewLayout.findViewById(R.id.map_view));
        MapEngine engine = ShadowMapView.engine();
        CGpsView gps = host.main.getGpsWindow();
        assertNotNull("the map window", gps);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, engine.mapType);

        fragment.mMapViewLayout.findViewById(R.id.btn_mapOptions).performClick();
        host.idle(100);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue("the map options", options.isShowing());
        options.findViewById(R.id.btn_mapOption_satellite).performClick();
        host.idle(100);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, engine.mapType);
        assertTrue(((CheckBox) options.findViewById(R.id.cb_mapOption_satellite)).isChecked());
        assertFalse(((CheckBox) options.findViewById(R.id.cb_mapOption_regular)).isChecked());
        assertFalse(options.isShowing());
        fragment.mMapViewLayout.findViewById(R.id.btn_mapOptions).performClick();
        host.idle(100);
        options.findViewById(R.id.btn_centerOnRoute).performClick();
        host.idle(100);
        assertEquals(CGpsView.EnumMapZoomType.eCenterViewOnRoute, CGpsView.sMapZoomType);

        host.checkSensorRow(host.sensorRow(EnumSensors.DEVICE_INTERNAL_LOCATION));
        // its settings, closed as they open, measure latitude and longitude
        host.openSensorSettings(host.sensorRow(EnumSensors.DEVICE_INTERNAL_LOCATION)).dismiss();
        host.idle(200);
        Dialog setup = host.openSetup();
        host.clickTab(setup, 0);
        host.setRateAndDuration(setup, "Every 1 sec", 0, 3);
        MilabHost.shown(setup.getWindow().getDecorView(), R.id.goButton).performClick();
        host.idle(200);
        assertEquals("the run waits for the map's first fix", "play_btn_disabled", playIcon());
        double[][] walk = {{32.0853, 34.7818}, {32.0861, 34.7830}, {32.0874, 34.7822}, {32.0880, 34.7809}};
        shadowOf(locations).simulateLocation(fix(walk[0]));
        host.idle(100);
        assertEquals(walk[0][0], gps.getLastLocation().getLatitude(), 1e-9);
        assertEquals("play_btn", playIcon());
        host.touchPlay();
        for (int i = 1; i < walk.length; i++) {
            int sampled = i;
            // the walk moves on once the run has sampled the fix before
            assertTrue(host.waitFor(() -> runSamples() >= sampled, 3000));
            shadowOf(locations).simulateLocation(fix(walk[i]));
        }
        assertTrue("the run ends by itself", host.waitFor(this::runEnded, 8000));

        // the run's GPS views are its folder's location data: at the run's end the map draws them
        host.idle(100);
        assertTheRouteIs(walk, gps);
        float minLat = Float.MAX_VALUE, maxLat = -Float.MAX_VALUE, minLng = Float.MAX_VALUE, maxLng = -Float.MAX_VALUE;
        for (double[] point : walk) {
            minLat = Math.min(minLat, (float) point[0]);
            maxLat = Math.max(maxLat, (float) point[0]);
            minLng = Math.min(minLng, (float) point[1]);
            maxLng = Math.max(maxLng, (float) point[1]);
        }
        assertEquals(new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng)), engine.bounds);

        CGraphWindow graph = host.main.GetGraphWindow();
        frame();
        tap(graph, graph.getRightMargin() - graph.getXScaleWidth() / 2f, graph.getYScaleHeight() / 2f);
        assertNotNull("cursor 1 placed", graph.m_Cursor1Data.m_CursorBranch);
        int sample = graph.m_Cursor1Data.m_SampleIndex;
        assertNotNull("its marker", gps.m_FirstCursorMarker);
        assertEquals(walk[sample][0], gps.m_FirstCursorMarker.getPosition().latitude, 1e-4);
        assertEquals(walk[sample][1], gps.m_FirstCursorMarker.getPosition().longitude, 1e-4);

        // saved, and opened again from the archive, the experiment brings its route back
        host.save("walk");
        host.main.findViewById(R.id.clearWorkspaceIcon).performClick();
        host.idle(300);
        assertEquals("the map is cleared with the workspace", 0, gps.m_PolyLine.getPoints().size());
        host.main.findViewById(R.id.archiveIcon).performClick();
        host.idle(500);
        host.openArchiveItem("walk");
        assertTheRouteIs(walk, gps);
    }

    private static void assertTheRouteIs(double[][] walk, CGpsView gps) {
        List<LatLng> route = gps.m_PolyLine.getPoints();
        assertEquals(walk.length, route.size());
        for (int i = 0; i < walk.length; i++) {
            assertEquals(walk[i][0], route.get(i).latitude, 1e-4);
            assertEquals(walk[i][1], route.get(i).longitude, 1e-4);
        }
    }

    /**
     * Checking the phone's camera row opens the video panel; a run records the camera to
     * the run's video file; after the run that file is loaded in the player, a cursor placed on
     * the graph seeks the player, and a seek of the player's bar moves the cursor.
     */
    @Test
    public void theRunsVideoIsRecordedThenPlayedInStepWithTheCursor() throws Exception {
        shadowOf(MilabHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindTheMetadataServiceAsTheSystemDoes();
        forgetTheVideoViewOfItsWindow();
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));

        View videoPanel = host.main.findViewById(R.id.rl_videoHolder);
        assertEquals(View.GONE, videoPanel.getVisibility());
        host.checkSensorRow(0);
        host.checkSensorRow(host.sensorRow(EnumSensors.DEVICE_INTERNAL_CAMERA));
        assertEquals("the camera row opens the video panel", View.VISIBLE, videoPanel.getVisibility());
        VideoSync video = VideoSync.getInstance();
        assertEquals(VideoSync.en_videoState.e_cameraPreview, video.getVideoState());

        Dialog setup = host.openSetup();
        host.clickTab(setup, 0);
        host.setRateAndDuration(setup, "10/sec", 0, 3);
        MilabHost.shown(setup.getWindow().getDecorView(), R.id.goButton).performClick();
        host.idle(200);
        host.touchPlay();
        assertTrue("recording", host.waitFor(video::isRecording, 3000));
        String file = CDataManager.filesExternallFolderPath + VideoSync.getCurrentFolderName() + ".mp4";
        assertTrue(file, file.endsWith(host.main.m_logic.getCurrentDataFolder().getFolderName() + "_1.mp4"));
        MediaRecorder recorder = (MediaRecorder) field(video, "mMediaRecorder");
        assertEquals(file, shadowOf(recorder).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        assertTrue("the run ends by itself", host.waitFor(this::runEnded, 8000));

        assertEquals(VideoSync.en_videoState.e_mediaPlayerIsShownButNotPlaying, video.getVideoState());
        assertEquals(DataSource.toDataSource(file), shadowOf(video.mMediaPlayer).getDataSource());
        SeekBar bar = (SeekBar) videoPanel.findViewById(R.id.progressBar);
        TextView time = (TextView) videoPanel.findViewById(R.id.elapsedTimeAndTotalTime);
        assertTrue("the duration from the metadata service", host.waitFor(() -> bar.getMax() >= 3000, 5000));
        assertTrue(time.getText().toString(), time.getText().toString().endsWith("/00:03"));

        // the cursor seeks the player: sample x is (x - 1) tenths of a second into the run
        CGraphWindow graph = host.main.GetGraphWindow();
        tap(graph, graph.getRightMargin() - graph.getXScaleWidth() / 4f, graph.getYScaleHeight() / 2f);
        assertNotNull("cursor 1 placed", graph.m_Cursor1Data.m_CursorBranch);
        int expected = (int) ((graph.m_Cursor1Data.m_CursorXreal - 1) * 0.1f * 1000) - (int) video.m_recordingDelayInMillis;
        assertTrue("a point inside the video: " + expected, expected > 0);
        assertEquals(expected, bar.getProgress());

        // the player's seek bar moves the cursor to the sample of that time
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(1000);
        drag.onProgressChanged(bar, 1000, true);
        drag.onStopTrackingTouch(bar);
        host.idle(100);
        assertEquals(1000, video.mMediaPlayer.getCurrentPosition());
        float x = (1000 + video.m_recordingDelayInMillis) / 1000f / 0.1f;
        assertEquals(x, graph.m_Cursor1Data.m_CursorXreal, 0.5f);
    }

    // ---- helpers

    /**
     * VideoSync is a singleton that no release clears: the video test's window must own it, and
     * no later test's window may find this one's.
     */
    private static void forgetTheVideoViewOfItsWindow() throws Exception {
        Field instance = VideoSync.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Location fix(double[] latLng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latLng[0]);
        fix.setLongitude(latLng[1]);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private String playIcon() {
        android.widget.ImageView play = (android.widget.ImageView) host.main.findViewById(R.id.play);
        return host.main.getResources().getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    private int runSamples() {
        CDataFolder folder = host.main.m_logic.getCurrentDataFolder();
        return folder == null || folder.getDataBranch_byIndex(0) == null ? 0 : folder.getDataBranch_byIndex(0).getNumOfSamples();
    }

    private boolean runEnded() {
        return !CGraphWindow.sMultiLogIsRunningFetching && runSamples() > 0;
    }

    /** A tap, confirmed as a single tap once the double-tap time has passed, then drawn. */
    private void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle(400);
        frame();
    }

    /**
     * Draws the window once, as the device's next frame would: the host lays the views out but
     * never draws them, and the graph does its cursor work in onDraw.
     */
    private void frame() {
        View decor = host.main.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        host.idle(60);
    }

    /**
     * Robolectric's bindService hands the connection the binder registered for the component:
     * here the one the service's own onBind returns, as the system would. The test holds the
     * service as the system does (its handler refers to it only weakly).
     */
    private void bindTheMetadataServiceAsTheSystemDoes() {
        Intent intent = new Intent(MilabHost.app(), ServiceMetaDataRetriver.class);
        service = Robolectric.buildService(ServiceMetaDataRetriver.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(MilabHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(MilabHost.app(), ServiceMetaDataRetriver.class), binder);
    }
}
