/*
 * Runs the app's launch screen: it checks a chain of runtime permissions one at a time, then
 * starts the connection to the lab logger and hands off to CMainWindow. The permission steps are
 * driven by messages on the static handler. START_PERMISSION_SECTION resets the state;
 * PERMISSION_STATE_CONTINUE moves it on through nextState and checks that step's permission,
 * either at once when it is already granted or after the system reports the request result. When
 * the sequence ends, a background thread resets CLogic and CBlackBoxHandler, and then, back on the
 * UI thread, LabmatesHandler is asked to connect with a ConnectionEvents listener. That listener
 * moves to the main window on success, shows dialogs on failures, and shows a blocking progress
 * dialog during bootloader and firmware updates.
 */
package fourier.milab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MinimalConnectionEvents;

import fourier.milab.labmate.CBlackBoxHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * mHandler is static and replaced on each onCreate, so the permission listener callbacks post to
 * the handler of the most recently created instance of this activity.
 */
public class ASplashActivity extends Activity {
    private static final String TAG = ASplashActivity.class.getName();
    /**
     * Set to true on each connection failure path that runs while LabmatesHandler reports
     * hasPermissions: a Bluetooth connection finished unconnected, an init failure other than not
     * permitted, COMM_FAILED_RINASCE_LOGGER or COMM_OK, or a failed BLE connect.
     */
    private boolean mIsInitialConnectionFailed = false;

    /**
     * Current step of the permission chain. START_PERMISSION_SECTION sets it to eStartSequence,
     * and every PERMISSION_STATE_CONTINUE message replaces it with what nextState() returns, so it
     * changes only on the handler's thread.
     */
    private enPermissionSequence mPermissionRequestState;

    /**
     * Passed as the action to sendIntentToMoveToMilab on a successful init; the failure dialog
     * passes 0 instead.
     */
    public static final int MOVE_TO_MILAB = 1;
    /**
     * START_PERMISSION_SECTION and PERMISSION_STATE_CONTINUE are Message.what codes for mHandler,
     * while PERMISSIONS_REQUEST is a permission request code; it shares the value 1 with
     * START_PERMISSION_SECTION without clashing, because the two are read in different places.
     */
    private static final int START_PERMISSION_SECTION = 1;
    private static final int PERMISSION_STATE_CONTINUE = 2;
    private static final int PERMISSIONS_REQUEST = 1;


    /**
     * Built once in onCreate and reused for every missing permission, with only its message
     * changing. It cannot be cancelled, so its OK button, which finishes the activity, is the only
     * way out.
     */
    private AlertDialog mAlertDialog_permission;          // dialog box shown when a permission is missing

    /**
     * Created lazily by showUpdateFirmwareBlockerDialog and reused for both bootloader and
     * firmware steps; hidden by hideUpdateFirmwareBlockerDialog and dismissed in onDestroy.
     */
    private ProgressDialog dialog_updateFirmwareBlocker;
    /**
     * Extra keys for the main window intent: an experiment name found under EXTRA_EXP_NAME on the
     * launching intent is copied over, and EXTRA_IN_CONNECTING_PHASE always receives a boolean.
     */
    static final String EXTRA_EXP_NAME = "exp_name";
    static final String EXTRA_IN_CONNECTING_PHASE = "isInConnectingPhase";
    /**
     * Created only when the permission sequence reaches eSequenceEnded. The charger dialog's
     * reconnect reuses this same instance.
     */
    private ConnectionEvents mConnectionEvents;
    /**
     * Dismissed by showUpdateFirmwareBlockerDialog whenever it is non-null.
     */
    private AlertDialog dialog_plugChargerToFlashFw;
    /**
     * Assigned only by the first failure path to run and never reset here, so at most one
     * connection failure dialog appears per activity instance; each path checks it on the UI
     * thread before building one.
     */
    AlertDialog mLoggerConnectionFailureDialog = null;

    /**
     * Static so that the anonymous permission listeners and onRequestPermissionsResult can post to
     * it. It is created in onCreate with the no-argument Handler constructor, so it delivers on
     * the main thread's looper.
     */
    public static msgHandler mHandler;

    /**
     * onStart, onRestart, onResume and onNewIntent only log under the __UPGRADE__ tag. onNewIntent
     * does not call setIntent, so getIntent keeps returning the intent that created the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("__UPGRADE__", "onStart .........");

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("__UPGRADE__", "ASplashActivity onRestart .........");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("__UPGRADE__", "ASplashActivity onResume .........");

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("__UPGRADE__", "onNewIntent .........");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("__UPGRADE__", "ASplashActivity onCreate .........");

        // The handler is created before the duplicate-launch check, so it exists even when the
        // activity finishes at once.
        mHandler = new msgHandler(this);
        final Intent intent = getIntent();
        // When launched from the launcher as MAIN while this activity is not the task root, this
        // instance finishes without building any UI or starting the permission sequence.
        if ((!isTaskRoot())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        // requestWindowFeature must run before setContentView, or the framework throws; the window
        // is shown fullscreen with no title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        mAlertDialog_permission = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_permission_missing_title)
                .setCancelable(false).setPositiveButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        // Starting through a message rather than a direct call lets onCreate return first; the
        // first permission check then runs on the main thread once the activity is set up.
        mHandler.sendEmptyMessage(START_PERMISSION_SECTION);
    }

    /**
     * Called from msgHandler on the main thread. Example: START sets eStartSequence, which shares
     * the WAKE_LOCK case; once WAKE_LOCK is granted, CONTINUE sets the state to what
     * eStartSequence.nextState() returns, and that state's permission is checked next.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case PERMISSION_STATE_CONTINUE:
                mPermissionRequestState = mPermissionRequestState.nextState();
                handleAppPermissions();
                break;
            case START_PERMISSION_SECTION:
                mPermissionRequestState = enPermissionSequence.eStartSequence;
                handleAppPermissions();
                break;
            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // An empty result array, which the system returns when the request is interrupted,
                // counts as a denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                } else {
                    // On denial the chain stops: no CONTINUE is posted, and the dialog's OK
                    // finishes the activity. If the permissions array is empty as well, nothing is
                    // shown and the sequence just waits.
                    if (null != permissions && permissions.length > 0) {
                        mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permissions[0], getString(R.string.app_name_milab)));
                        mAlertDialog_permission.show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns true so the inflated menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_splash, menu);
        return true;
    }

    /**
     * Leaves the splash screen for CMainWindow. isInConnectingPhase is written under
     * EXTRA_IN_CONNECTING_PHASE, and the experiment name is forwarded when present.
     */
    private void sendIntentToMoveToMilab(int action, boolean isInConnectingPhase) {
        Intent intent = new Intent(this, CMainWindow.class);

        // The extras come from the intent that started this activity, so an experiment name given
        // to the splash screen reaches the main window; a missing bundle or a null name adds
        // nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String ExperimentName = extras.getString(EXTRA_EXP_NAME);
            if (ExperimentName != null) {
                intent.putExtra(EXTRA_EXP_NAME, ExperimentName);
            }
        }

        intent.putExtra(EXTRA_IN_CONNECTING_PHASE, isInConnectingPhase);
        // The splash activity finishes even if the start fails; the ActivityNotFoundException is
        // only logged.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException m) {
            Log.e(TAG, "Milab activity not found!!!");
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("__UPGRADE__", "onDestroy .........");
        // The update blocker stays through stop and start, so that an update's progress and end
        // reach it; it goes with the activity.
        if (dialog_updateFirmwareBlocker != null)
            dialog_updateFirmwareBlocker.dismiss();
    }

    /**
     * Checks the one permission tied to the current state. Each checking case uses the same
     * listener shape. onPermissionAsk requests it with PERMISSIONS_REQUEST, and the answer arrives
     * in onRequestPermissionsResult. onPermissionPreviouslyDenied and onPermissionDisabled show
     * the missing-permission dialog. onPermissionGranted posts PERMISSION_STATE_CONTINUE. The
     * visiting order comes from nextState, not from the order of the cases.
     */
    private void handleAppPermissions() { //Making sure app has all required permissions
        try {
            switch (mPermissionRequestState) {
                // eStartSequence falls through to the WAKE_LOCK check, so the first START message
                // checks a permission at once instead of spending a step.
                case eStartSequence:
                case eWakeLock:
                    PermissionUtil.checkPermission(this, Manifest.permission.WAKE_LOCK, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            // The message is built by String.format from the missing-permission
                            // resource, with the permission's full name as the first argument and
                            // the app name as the second.
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eMapsReceive:
                    // This permission is named by a literal string rather than a Manifest
                    // constant, but it is checked through the same listener flow.
                    PermissionUtil.checkPermission(this, "com.milab.permission.MAPS_RECEIVE", new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eBluetooth:
                    PermissionUtil.checkPermission(this, Manifest.permission.BLUETOOTH, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eBluetoothAdmin:
                    PermissionUtil.checkPermission(this, Manifest.permission.BLUETOOTH_ADMIN, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eFineLocation:
                    PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eCoarseLocation:
                    PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eLocationExtraCommands:
                    PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eInternet:
                    PermissionUtil.checkPermission(this, Manifest.permission.INTERNET, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eWriteExtStorage:
                    PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eReadPhoneState:
                    PermissionUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eRecordAudio:
                    PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eAccessNetworkState:
                    PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_NETWORK_STATE, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eCamera:
                    PermissionUtil.checkPermission(this, Manifest.permission.CAMERA, new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk(String permission) {
                            ActivityCompat.requestPermissions(ASplashActivity.this, new String[]{permission}, PERMISSIONS_REQUEST);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionDisabled(String permission) {
                            mAlertDialog_permission.setMessage(String.format(getResources().getString(R.string.dialog_permission_missing_message), permission, getString(R.string.app_name_milab)));
                            mAlertDialog_permission.show();
                        }

                        @Override
                        public void onPermissionGranted() {
                            mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                        }
                    });
                    break;
                case eAccelerometer:                                                                        // nothing to request, continue to the next state
                    mHandler.sendEmptyMessage(PERMISSION_STATE_CONTINUE);
                    break;
                case eSequenceEnded:                                                                        // all permissions handled, start connecting
                    // ConnectionEvents is created just before the init thread starts, so it exists
                    // before the connect call or the charger dialog's reconnect can use it.
                    mConnectionEvents = new ConnectionEvents(this);
                    // The CLogic and CBlackBoxHandler reset runs off the main thread;
                    // Runnable_initSplash posts the connect call back to the UI thread.
                    new Thread(new Runnable_initSplash()).start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.d("__UPGRADE__", " Exception: " + e.getMessage());
        }
    }


    /**
     * True between a bootloader upgrade start and the next firmware upgrade start. It chooses the
     * (2/2) versus (1/1) label and is cleared when read.
     */
    private boolean isBootWasUpdated = false;

    /**
     * Builds a failure dialog from two string resources. Its only button moves to the main window
     * with isInConnectingPhase false, so a failed connection still leads into the app.
     */
    private AlertDialog createLoggerConnectionFailureDialog(int titleId, int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(titleId));
        builder.setMessage(this.getResources().getString(msgId));
        builder.setNegativeButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendIntentToMoveToMilab(0, false);
            }
        });

        return builder.create();
    }

    /**
     * Shows or restarts the blocking progress dialog for one update step, posted to the UI thread
     * so that connection callbacks can call it from any thread. Example: totalPacketsAmount 200
     * sets max 200 and progress 0; each 0-based packet index i then shows i + 1, reaching 200 at
     * index 199.
     */
    void showUpdateFirmwareBlockerDialog(final String title, final String msg, final int totalPacketsAmount) {

        final ASplashActivity parent = this;
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog_plugChargerToFlashFw != null) {
                    dialog_plugChargerToFlashFw.dismiss();
                }
                // Built once and reused, so a firmware step that follows a bootloader step only
                // changes the title, message and max. The dialog cannot be cancelled, and a null
                // number format hides the numeric count, leaving the bar and percentage.
                if (dialog_updateFirmwareBlocker == null) {
                    dialog_updateFirmwareBlocker = new ProgressDialog(ASplashActivity.this);
                    dialog_updateFirmwareBlocker.setCancelable(false);
                    dialog_updateFirmwareBlocker.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog_updateFirmwareBlocker.setProgressNumberFormat(null);
                }

                dialog_updateFirmwareBlocker.setTitle(title);
                dialog_updateFirmwareBlocker.setMessage(msg);
                dialog_updateFirmwareBlocker.setMax(totalPacketsAmount);
                // Progress is reset each time, so a second step does not begin at the previous
                // step's final value.
                dialog_updateFirmwareBlocker.setProgress(0);
                dialog_updateFirmwareBlocker.show();
            }
        });

    }

    /**
     * Does nothing if the dialog was never shown.
     */
    private void changeProgressOnUpdateFirmwareBlockerDialog(final int progress) {
        // Posted to the UI thread like the other dialog methods; the values arrive from the
        // progress callbacks already shifted to 1-based.
        final ASplashActivity parent = this;
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog_updateFirmwareBlocker == null)
                    return;
                dialog_updateFirmwareBlocker.setProgress(progress);

            }
        });

    }

    /**
     * Progress is set back to 0 before dismissing, and the instance stays in the field for the
     * next update step to reuse.
     */
    void hideUpdateFirmwareBlockerDialog() {
        ASplashActivity parent = this;
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog_updateFirmwareBlocker == null)
                    return;

                dialog_updateFirmwareBlocker.setProgress(0);
                dialog_updateFirmwareBlocker.dismiss();
            }
        });
    }

    /**
     * The charger dialog has one button, which retries the whole connection. It releases the
     * current LabmatesHandler, creates a new one and connects again with the same ConnectionEvents
     * and the logger events from createBlackBoxLogger, passing true where the first connect passes
     * false.
     */
    private AlertDialog createConnectChargerDialog(Activity parent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(this.getResources().getString(R.string.dialog_connectCharger_title))
                .setMessage(this.getResources().getString(R.string.dialog_connectCharger_msg))
                .setCancelable(false)
                .setNeutralButton(R.string.dialog_connectCharger_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        LabmatesHandler.release();
                        LabmatesHandler.createInstance(getApplicationContext()).connect(mConnectionEvents, CLogic.getInstance().createBlackBoxLogger().getLoggerEvents(), true);
                    }
                });
        //Creating dialog box
        return builder.create();
    }

    /**
     * Receives connection results from LabmatesHandler. It holds the activity only through a
     * WeakReference, so it does not keep the activity alive by itself, and each callback reaches
     * the activity through parent.get(). UI work is posted with runOnUiThread, which runs at once
     * when already on the main thread.
     */
    private static class ConnectionEvents extends MinimalConnectionEvents {

        private WeakReference<ASplashActivity> parent;
        /**
         * Holds the charger dialog shown by ConnectionEvents_plugChargerForFwUpdate; it is
         * replaced each time that callback fires.
         */
        private AlertDialog dialog_plugChargerToFlashFw;
        /**
         * Guards the not-permitted dialog so that one ConnectionEvents instance builds it only
         * once; it is never set back to null.
         */
        private AlertDialog dialog = null;

        public ConnectionEvents(ASplashActivity parent) {
            this.parent = new WeakReference<ASplashActivity>(parent);
        }

        @Override
        public void ConnectionEvents_ConnectionInitOk(CDeviceStatus status) {
            parent.get().sendIntentToMoveToMilab(MOVE_TO_MILAB, false);
        }

        @Override
        public void onBluetoothDeviceConnectionFinished(final String macAddress, final boolean isConnected) {
            //Logger did not permit connection. Print text "failed"
            if (!isConnected && LabmatesHandler.getInstance().hasPermissions()) {
                parent.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (parent.get().mLoggerConnectionFailureDialog != null)
                            return;
                        //Print That logger is not alive
                        parent.get().mLoggerConnectionFailureDialog = parent.get().createLoggerConnectionFailureDialog(R.string.dialog_comFailed_title, R.string.dialog_comFailed_text_whenBTAvilable);
                        parent.get().mLoggerConnectionFailureDialog.show();
                    }
                });
                parent.get().mIsInitialConnectionFailed = true;
            }
        }

        @Override
        public void ConnectionEvents_ConnectionInitFailed(final EnumCommFailedReason reason) {
            if (reason == EnumCommFailedReason.COMM_FAILED_LOGGER_NOT_PERMITTED) {
                parent.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast comes before the guard, so each repeated not-permitted report
                        // shows a toast, but only the first one builds the dialog.
                        Toast.makeText(parent.get(), "This tablet has not permissions", Toast.LENGTH_LONG).show();
                        if (dialog != null)
                            return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(parent.get());
                        builder.setTitle(parent.get().getResources().getString(R.string.app_name_milab))
                                .setMessage(parent.get().getResources().getString(R.string.fourier_no_permission))
                                .setCancelable(false)
                                .setNeutralButton(R.string.dialog_closeMilab_btn_close, new DialogInterface.OnClickListener() {
                                    // The dialog parameter here shadows the outer field and is the
                                    // dialog that was clicked. Closing it finishes the splash
                                    // activity without moving to the main window.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        parent.get().finish();
                                    }
                                });

                        dialog = builder.create();
                        dialog.show();
                    }
                });
            } else if (reason != EnumCommFailedReason.COMM_FAILED_RINASCE_LOGGER
                    && reason != EnumCommFailedReason.COMM_OK) {
                //Logger did not permit connection. Print text "failed"
                if (LabmatesHandler.getInstance().hasPermissions()) {
                    parent.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parent.get().mLoggerConnectionFailureDialog != null)
                                return;
                            //Print That logger is not alive
                            parent.get().mLoggerConnectionFailureDialog = parent.get().createLoggerConnectionFailureDialog(R.string.dialog_comFailed_title, R.string.dialog_comFailed_text_whenBTAvilable);
                            parent.get().mLoggerConnectionFailureDialog.show();
                        }
                    });
                    parent.get().mIsInitialConnectionFailed = true;
                }
            }
        }

        //Bootloader update started: progress dialog START
        @Override
        public void ConnectionEvents_bootloaderUpgradeStarted(int totalPackets) {
            // Marks the next firmware step as the second of two, which is why this step is
            // labelled (1/2).
            parent.get().isBootWasUpdated = true;
            String title = parent.get().getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
            String msg = parent.get().getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg) + "\n" + "(1/2)";
            parent.get().showUpdateFirmwareBlockerDialog(title, msg, totalPackets);
        }

        @Override
        public void ConnectionEvents_bootloaderUpgradeProgress(int packetIndex) {
            //Bootloader update packet index is 0 based
            parent.get().changeProgressOnUpdateFirmwareBlockerDialog(packetIndex + 1);
        }

        @Override
        public void ConnectionEvents_firmwareUpgradeStarted(int totalPackets) {
            String title = parent.get().getResources().getString(R.string.dialog_bootloaderUpdateBlocker_title);
            String msg = parent.get().getResources().getString(R.string.dialog_bootloaderUpdateBlocker_msg);
            // Example: bootloader then firmware gives (1/2) and then (2/2), while firmware alone
            // gives (1/1). Clearing the flag keeps a later firmware-only update from being
            // labelled (2/2).
            if (parent.get().isBootWasUpdated) {
                msg += "\n(2/2)";
                parent.get().isBootWasUpdated = false;
            } else
                msg += "\n(1/1)";
            parent.get().showUpdateFirmwareBlockerDialog(title, msg, totalPackets);
        }

        //Firmware update progress dialog SHOW
        @Override
        public void ConnectionEvents_firmwareUpgradeProgress(int packetIndex) {
            //Firmware update packet index is 0 based
            parent.get().changeProgressOnUpdateFirmwareBlockerDialog(packetIndex + 1);
        }

        @Override
        public void ConnectionEvents_firmwareUpgradeEnded(boolean success) {
            // The blocker is hidden whether or not the update succeeded.
            parent.get().hideUpdateFirmwareBlockerDialog();
        }

        @Override
        public void onBleDeviceFailedToConnect(int reason) {
            // A BLE connection failure shows the shared failure dialog only when isEinsteinTablet
            // returns false and permissions are held.
            if (!LabmatesHandler.isEinsteinTablet() && LabmatesHandler.getInstance().hasPermissions()) {
                parent.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (parent.get().mLoggerConnectionFailureDialog != null)
                            return;
                        //Print That logger is not alive
                        parent.get().mLoggerConnectionFailureDialog = parent.get().createLoggerConnectionFailureDialog(R.string.dialog_comFailed_title, R.string.dialog_comFailed_text_whenBTAvilable);
                        parent.get().mLoggerConnectionFailureDialog.show();
                    }
                });
                parent.get().mIsInitialConnectionFailed = true;
            }
        }

        @Override
        public void ConnectionEvents_plugChargerForFwUpdate() {
            // Hides the progress blocker and then shows a charger dialog. A new dialog is built on
            // every call and stored in this class's own field.
            parent.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.get().hideUpdateFirmwareBlockerDialog();
                    dialog_plugChargerToFlashFw = parent.get().createConnectChargerDialog(parent.get());
                    dialog_plugChargerToFlashFw.show();
                }
            });
        }

        @Override
        public void onBleDevicesDiscovered(ArrayList<String> macAddresses, boolean isStartDiscover) {

        }

        @Override
        public void onBleDeviceConnected(String macAddress) {

        }

        @Override
        public void onBleDeviceDisconnected(String macAddress) {

        }


    }

    /**
     * Resets the app's shared logic before connecting. Main window views are released first if a
     * main window is registered, then CLogic and CBlackBoxHandler are released. Only after that is
     * this activity registered as the splash window, so the registration goes to the instance
     * CLogic.getInstance returns after the release.
     */
    private class Runnable_initSplash implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("Thread init labmate looper");
            if (CLogic.getInstance().getMainWindow() != null) {
                CLogic.getInstance().getMainWindow().releaseViews();
            }
            CLogic.release();
            CBlackBoxHandler.release();
            CLogic.getInstance().setSplashWindow(ASplashActivity.this);
            // LabmatesHandler is created and connected on the UI thread with mConnectionEvents,
            // which handleAppPermissions set before starting this thread, and with false as the
            // last argument; the charger retry passes true.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LabmatesHandler.createInstance(getApplicationContext());
                    LabmatesHandler.getInstance().connect(mConnectionEvents, CLogic.getInstance().createBlackBoxLogger().getLoggerEvents(), false);
                }
            });

        }
    }

    /**
     * Static, with a WeakReference to the activity, so that pending messages do not hold it
     * strongly; each message is forwarded to the activity's handleMessage.
     */
    public static class msgHandler extends Handler {
        private WeakReference<ASplashActivity> parent;

        msgHandler(ASplashActivity parent) {
            super();
            this.parent = new WeakReference<ASplashActivity>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            parent.get().handleMessage(msg);
        }
    }
}
