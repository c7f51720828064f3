package fourier.milab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.labmate.LabMateStandIn;


import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=StartMilab`.
 * Starts LaunchActivity as the launcher does, follows each activity it starts and prints, for each
 * screen, its activity class and the texts it shows. On the terms screen it touches "agree", as a
 * user does, so the start goes on to the splash screen and the main window; there it also prints
 * the texts of the map panel, which stays closed until the GPS icon or a run's route opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMilab {

    @Test
    public void start() {
        Screens.phone();
        LabMateStandIn.attach(new LabMateStandIn.PluggedSensor(1, 24), new LabMateStandIn.PluggedSensor(2, 65));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        for (int screens = 0; next != null && screens < 6; screens++) {
            Activity activity = Screens.start(next);
            System.out.println(Screens.describe(activity));
            if (activity instanceof TermsOfUseActivity) {
                Screens.touch(activity.findViewById(R.id.textView_Agree));
            }
            if (activity instanceof CMainWindow && ((CMainWindow) activity).getGpsWindow() != null) {
                // the map is up (the map engine stand-in's)
                StringBuilder map = new StringBuilder("  [map panel, closed]\n");
                Screens.texts((View) activity.findViewById(R.id.btn_mapOptions).getParent(), map);
                System.out.println(map);
            }
            next = app.getNextStartedActivity();
        }
    }

    /** Starting screens and reading what they show, for the start command and the tests. */
    static final class Screens {

        static final String GOOGLE_MAPS = "com.google.android.apps.maps";

        /**
         * The phone the app runs on: Bluetooth and BLE, Google Maps installed, its shared storage
         * mounted, every permission the app asks for granted.
         */
        static void phone() {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
            android.content.pm.PackageInfo maps = new android.content.pm.PackageInfo();
            maps.packageName = GOOGLE_MAPS;
            maps.applicationInfo = new android.content.pm.ApplicationInfo();
            maps.applicationInfo.packageName = maps.packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(manifestPermissions());
        }

        static String[] manifestPermissions() {
            try {
                android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                                android.content.pm.PackageManager.GET_PERMISSIONS);
                return info.requestedPermissions;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        static Activity start(Intent intent) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // the app's own threads (the logger's among them) run in real time: let them, and the
            // main looper, go on until the screen moves on or settles
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end && app.peekNextStartedActivity() == null) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return controller.get();
        }

        static void touch(View view) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            ShadowLooper.idleMainLooper();
        }

        static String describe(Activity activity) {
            StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + "\n");
            if (activity.getWindow() != null) {
                texts(activity.getWindow().getDecorView(), out);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                out.append("  [dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
            return out.toString();
        }

        static void texts(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append("  ").append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts(group.getChildAt(i), out);
                }
            }
        }

        private Screens() {
        }
    }
}
