/*
 * Runs a sensor settings dialog with a range picker, a list of the sensor's measurements with
 * on/off and set-as-zero switches, and a manual calibration section. The constructor takes the
 * sensor entry chosen in the main window's home list and loads its stored calibration and its
 * parameters through LabmatesHandler. It then binds the views and builds, in order, the range
 * picker, the measurement spinner, the click listeners and the section layout. Readings pushed
 * into onReceivedCurrentReadings feed both the nested list adapter and the measured-reading fields
 * of points that are not locked. The Calibrate button either stores a calibration for the chosen
 * measurement or, when one is already stored, removes it. The static sensor entry and the main
 * window's selection array are shared between the dialog and its nested adapter.
 */
package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talvatra.lab_mate.CalibrationData;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCalibrationType;
import com.talvatra.lab_mate.EnumRotaryMotionWheelRadius;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumSmartPulleyWheelRadius;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewParameters;

import android.widget.NumberPicker;
import fourier.milab.numberPicker.NumberPickerHolder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The dialog is its own click listener for the manual calibration header views and also exposes a
 * checked-change callback that writes into the main window's selection array.
 */
public class CalibrationDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * The context passed to the constructor, cast to CMainWindow; it owns the shared per-view
     * selection array, the measurement list view and the last range index that this dialog reads
     * and writes.
     */
    private CMainWindow                       m_mainWindow;
    /**
     * Static so that the nested static adapter can reach the channel and user sensor id for zero
     * calibration calls; each constructor call overwrites it with the currently selected sensor
     * entry.
     */
    private static CHomeWindow.SensorNameAndStatus  mSensorNameAndStatus;

    private TextView mManualCalibrationTextView;
    private ImageView mManualCalibrationImageView;
    private View mCalibrationSegment;
    private View mSensorIconAndNameLayout;
    private TextView                    m_CalibrateTextView;
    /**
     * Holds wheel radius strings built from the rotary motion or smart pulley enum values; the
     * selected string is parsed back to a float when calibrating.
     */
    public Spinner                      mWheelRadiusSpinner;
    private Spinner                     mSpinnerMeasurementSelection;
    private ImageView                   mLock1;
    private ImageView                   mLock2;
    private SensorParameters            mSensorParameters;
    private CalibrationData             mCalibrationData;
    private TextView m_measuredReadingTV1;
    private TextView m_measuredReadingTV2;
    private EditText m_realReadingEditText2;
    protected EditText m_realReadingEditText1;
    public EditText mDropCounterVolumeEditText;
    public Switch m_calibrationSwitch;
    /**
     * Last scroll state reported by the range NumberPicker; 0 is the idle state, and a range
     * change is only committed while the picker is idle.
     */
    private int  m_LastRangeScrollState=0;
    /**
     * Set to true whenever a new range index is committed; it is read through isSetRangeRequired
     * and is not cleared anywhere in this class.
     */
    private boolean m_setRangeRequired=false;
    /**
     * Picker index, tracked even while the picker is still scrolling, so the scroll listener can
     * commit it once scrolling stops.
     */
    private int          mRangeIndex;          ///< stores the current selected index for sensor Range.

    /**
     * Latest accepted readings, one float array per sensor view index; only element 0 of each
     * array is shown.
     */
    private ArrayList<float[]>				mConvertedValues = null;
    /**
     * Position in the measurement spinner, not a sensor view index; mViewsList.keyAt converts it
     * to the view index, and -1 means no measurement is chosen.
     */
    private int 							mCalibratedMeasurementIndex=-1;
    /**
     * Adapter for the measurement list, handed in from outside; it receives the same throttled
     * readings as the calibration fields.
     */
    private CMeasurmentRecordAdapter        mListAdapter=null;
    // key: sensor view index, value: view name; the spinner positions follow the insertion order
    private SparseArray<String>				mViewsList = new SparseArray<String>();
    /**
     * Bit field of closed calibration points: bit value 1 is the first point and 2 the second, so
     * 3 means both points are locked.
     */
    private byte                            mLockState = 0;

    /**
     * Only ever cleared here, when the calibration section is toggled.
     */
    protected boolean                       onDialogStartup = false;

    /**
     * Lock identifiers share their values with the matching closed-state masks below, so
     * FIRST_LOCK (1) tests the same bit as FIRST_LOCK_CLOSED (1) and BOTH_LOCKS (3) tests both
     * bits.
     */
    private static final byte               BOTH_LOCKS = 3;
    private static final byte               FIRST_LOCK = 1;
    private static final byte               SECOND_LOCK = 2;
    private static final byte               BOTH_LOCKS_OPEN = 0;
    private static final byte               FIRST_LOCK_CLOSED = 1;
    private static final byte               SECOND_LOCK_CLOSED = 2;
    private static final byte               BOTH_LOCKS_CLOSED = 3;
    /**
     * Minimum gap in milliseconds between accepted reading updates.
     */
    private static final int                UPDATE_CURRENT_READING_PERIOD = 1000;
    /**
     * Shows at most three decimals, so a reading of 1.23456 appears as 1.235 and 2.0 appears as 2.
     */
    private DecimalFormat 					mDecimalFormat = new DecimalFormat("#.###");
    private long 							mLastCurrentReadingUpdateMillisecond = 0;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The button tag holds the view index; after storing the new state the list is redrawn and
        // the spinner rebuilt with isFromCheckbox false, so a stored calibration is kept even if
        // its view drops out.
        m_mainWindow.m_measurmentDialogSelectedIndexes[(int) buttonView.getTag()] = isChecked;
        m_mainWindow.mMeasurementsList.invalidateViews();
        initializeMeasurementsSpinner( false );
    }

    /**
     * Returns true only when exactly one of the sensor's views is checked; the adapter uses this
     * to stop the last active measurement from being switched off.
     */
    private boolean onlyOneMeasurmentIsChecked() {
        EnumSensors sensorsLabmateId = m_mainWindow.m_sensorTypeAndIndex.m_sensorsLabmateId;

        int sensorViewsCount=0;
        // Built-in device sensors use fixed view counts; every other sensor reports its count
        // through the sensor info returned by LabmatesHandler.
        switch ( sensorsLabmateId ) {
            case DEVICE_INTERNAL_MICROPHONE:
            case DEVICE_INTERNAL_SOUND:
            case DEVICE_INTERNAL_CAMERA:
            case DEVICE_INTERNAL_CPU_TEMPERATURE: {
                sensorViewsCount = 1;
                break;
            }

            case DEVICE_INTERNAL_HEART_RATE: {
                sensorViewsCount = 2;
                break;
            }

            case DEVICE_INTERNAL_ACCELEROMETER: {
                sensorViewsCount = 3;
                break;
            }

            case DEVICE_INTERNAL_LOCATION: {
                sensorViewsCount = 6;
                break;
            }

            default: {
                SensorParameters sensorParameters = LabmatesHandler.getSensorInfo(sensorsLabmateId);
                sensorViewsCount = sensorParameters.getViewsCount();
                break;
            }
        }

        int checkedViews = 0;
        for (int i = 0; i < sensorViewsCount; i++) {
            if (m_mainWindow.m_measurmentDialogSelectedIndexes[i]) {
                checkedViews++;
            }

            // Stops as soon as a second checked view is seen, since the answer is already false.
            if( checkedViews > 1 ) {
                return false;
            }
        }

        // Zero checked views also give false, as do two or more.
        if( checkedViews == 1 ) {
            return true;
        }

        return false;
    }

    /**
     * Builds a title-less dialog on a transparent window background; the context must be a
     * CMainWindow, since it is cast without a check.
     */
    public CalibrationDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sensor_settings);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        m_mainWindow = (CMainWindow) context;

        // The sensor entry must be set before the calibration lookup below, which keys on its
        // channel and user sensor id.
        mSensorNameAndStatus = m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_sensorTypeAndIndex.m_sensorsListIndex);

        // Null when no calibration is stored for this channel and sensor.
        mCalibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId );

        mSensorParameters = LabmatesHandler.getSensorInfo( m_mainWindow.m_sensorTypeAndIndex.m_sensorsLabmateId );

        // Binding has to come before the enable calls below and before the build step, which all
        // use the bound fields.
        bindDialogControls();

        // A stored calibration freezes the drop volume and wheel radius inputs until it is reset.
        if( mCalibrationData != null ) {
            mDropCounterVolumeEditText.setEnabled( false );
            mWheelRadiusSpinner.setEnabled( false );
        }

        buildSensorSettingsDialog();
    }
    void setDialogListAdapter( CMeasurmentRecordAdapter adapter )
    {
        mListAdapter = adapter;
    }

    CMeasurmentRecordAdapter getDialogListAdapter(  )
    {
        return mListAdapter;
    }
    /**
     * Picker index last reported by the range picker, which may differ from the main window's
     * committed index while the picker is scrolling.
     */
    int getRangeIndex()
    {
        return mRangeIndex;
    }
    /**
     * True once the user has committed a different range in this dialog.
     */
    public boolean isSetRangeRequired(){return m_setRangeRequired;}
    /**
     * Takes a sensor view index, not a spinner position; with no sensor parameters every view
     * counts as e_none, so no calibration inputs are offered.
     */
    EnumCalibrationType getCalibrationType( int viewIndex ) {
        if( mSensorParameters != null ) {
            return mSensorParameters.getCalibrationType( viewIndex );
        }

        return EnumCalibrationType.e_none;
    }

    /**
     * Closes the dialog when the sensor's channel is no longer in the connected list; an empty
     * list also closes it.
     */
    void onStatusArrived() {
        List<ConnectedSensorParameters> al = LabmatesHandler.getInstance().getConnectedSensorList();
        boolean found = false;
        for (ConnectedSensorParameters cnt : al) {
            if (cnt.getChannelNumber() == mSensorNameAndStatus.m_sensorChannel) {
                found = true;
                break;
            }
        }

        if (!found) {
            dismiss();
        }
    }

    /**
     * Stores a calibration for the chosen measurement's view index under the sensor's channel and
     * user sensor id, time-stamped now. The returned data replaces mCalibrationData, so later
     * refreshes show the calibrated-at text and the Reset label. Drop counter and wheel
     * calibrations pass -1 for the unused points.
     */
    private void calibrateSensorWithRealValues( float userCalibrationPointA, float measurementPointA, float userCalibrationPointB, float measurementPointB )
    {
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

        // Locked on mViewsList because the spinner rebuild clears and refills that same map, and
        // keyAt here depends on its contents.
        synchronized ( mViewsList ) {

            if (mSensorNameAndStatus.m_userSensorId == EnumSensors.EN_CO2_NDIR) {
                mCalibrationData = LabmatesHandler.getInstance().setChannelCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId,
                        userCalibrationPointA, measurementPointA, userCalibrationPointB, measurementPointB,
                        mViewsList.keyAt(mCalibratedMeasurementIndex), currentTimeInMillis);
            } else {
                mCalibrationData = LabmatesHandler.getInstance().setChannelCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId,
                        userCalibrationPointA, measurementPointA, userCalibrationPointB, measurementPointB,
                        mViewsList.keyAt(mCalibratedMeasurementIndex), currentTimeInMillis);
            }
        }

        // Shows the time just stored rather than re-reading it from the returned data.
        mManualCalibrationTextView.setText( generateCalibratedAtString(currentTimeInMillis) );
        mManualCalibrationTextView.setTextColor( Color.BLACK);
        mManualCalibrationImageView.setVisibility(View.INVISIBLE);

        // After calibrating, the measurement choice and both locks are frozen until the
        // calibration is reset.
        mSpinnerMeasurementSelection.setEnabled( false );
        mLock1.setEnabled(false);
        mLock2.setEnabled(false);
    }

    /**
     * The order matters: the spinner fills mViewsList and sets mCalibratedMeasurementIndex, and
     * the visibility step reads both.
     */
    private void buildSensorSettingsDialog(  )
    {
        if( mSensorParameters != null ) {
            // Asks the graph window to assign its port strings, and only when sensor parameters
            // were found.
            m_mainWindow.GetGraphWindow().assignPortStrings();
        }

        initializeRangePicker();

        initializeMeasurementsSpinner( false );

        setDialogOnClickListeners();

        setDialogInitialVisibility();


    }


    /**
     * Lays out the calibration section for the calibration type of the chosen measurement, filling
     * it from the stored calibration when there is one. It runs at startup, when the section is
     * opened, and when the spinner moves to a view with a different calibration type.
     */
    private void setDialogInitialVisibility(  ) {
        synchronized (mViewsList) {
            if (mCalibrationData != null) {
                // indexOfKey gives a negative value when the stored view index is not among the
                // listed views.
                mCalibratedMeasurementIndex = mViewsList.indexOfKey(mCalibrationData.getCalibratoinViewIndex());

                // If the stored view is not listed, the first listed view is shown instead and the
                // spinner is left enabled.
                if (mCalibratedMeasurementIndex < 0) {
                    mCalibratedMeasurementIndex = 0;
                    mSpinnerMeasurementSelection.setSelection(0);
                }
                else {
                    mSpinnerMeasurementSelection.setSelection(mCalibratedMeasurementIndex);
                    mSpinnerMeasurementSelection.setEnabled( false );
                }
            }

            // Stays -1 only when the spinner rebuild found no view that can be calibrated.
            if( mCalibratedMeasurementIndex >= 0 ) {
                EnumCalibrationType calibrationType = getCalibrationType( mViewsList.keyAt(mCalibratedMeasurementIndex ) );

                switch (calibrationType) {
                    case e_drop_counter: {
                        if( mCalibrationData != null ) {
                            // A stored drop counter calibration keeps the drop volume in its first
                            // user point; without one the volume starts at 0.04.
                            mDropCounterVolumeEditText.setText("" + mCalibrationData.getUserCalibrationPointA());
                        }
                        else {
                            mDropCounterVolumeEditText.setText("0.04");
                        }

                        // Each call adds another watcher to the drop volume field; a watcher
                        // enables Calibrate only for a positive parsed volume, and an empty field
                        // leaves the button as it was.
                        mDropCounterVolumeEditText.addTextChangedListener( new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }


                            @Override
                            public void afterTextChanged(Editable editable) {
                                if( editable.length() > 0 ) {
                                    // A comma decimal separator is turned into a dot, so "0,05"
                                    // parses as 0.05.
                                    String volumeEditText = editable.toString().replace(',','.');
                                    try {
                                        m_CalibrateTextView.setEnabled(new Float( volumeEditText ) > 0 );
                                    }
                                    catch (NumberFormatException e) {
                                        // partial input such as "." is not a volume yet
                                        m_CalibrateTextView.setEnabled( false );
                                    }
                                }
                            }
                        });

                        // Drop counter calibration needs only the volume, so the wheel,
                        // measurement chooser and both measured-point rows are hidden.
                        mCalibrationSegment.findViewById( R.id.dropCounterSegment ).setVisibility( View.VISIBLE );
                        mCalibrationSegment.findViewById( R.id.wheelRadiusSegment ).setVisibility( View.GONE );
                        mCalibrationSegment.findViewById(R.id.chooseMeasurementRow).setVisibility(View.GONE );
                        mCalibrationSegment.findViewById( R.id.firstMeasuredRow).setVisibility( View.GONE );
                        mCalibrationSegment.findViewById( R.id.secondMeasuredRow).setVisibility( View.GONE );
                        break;
                    }

                    case e_rotary_motion:
                    case e_smart_pulley:
                        // fill values to spinner drop list
                        List<String> wheelRadiusList = new ArrayList<>();
                        if( calibrationType == EnumCalibrationType.e_rotary_motion ) {
                            EnumRotaryMotionWheelRadius[] wheelRadii = EnumRotaryMotionWheelRadius.values();
                            for (EnumRotaryMotionWheelRadius radius : wheelRadii) {
                                wheelRadiusList.add(String.valueOf(radius.getVal()));
                            }
                        } else if( calibrationType == EnumCalibrationType.e_smart_pulley ) {
                            EnumSmartPulleyWheelRadius[] wheelRadii = EnumSmartPulleyWheelRadius.values();
                            for (EnumSmartPulleyWheelRadius radius : wheelRadii) {
                                wheelRadiusList.add(String.valueOf(radius.getVal()));
                            }
                        }

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(m_mainWindow,
                                android.R.layout.simple_spinner_item, wheelRadiusList);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        mWheelRadiusSpinner.setAdapter(dataAdapter);
                        // Selects the item whose parsed value equals the stored radius exactly; if
                        // none matches, the selection is left as it was.
                        if( mCalibrationData != null ) {
                            float radius = mCalibrationData.getUserCalibrationPointA();
                            for( int i=0;i<mWheelRadiusSpinner.getAdapter().getCount();i++ ) {
                                if(radius == new Float(mWheelRadiusSpinner.getItemAtPosition(i).toString())) {
                                    mWheelRadiusSpinner.setSelection(i);
                                    break;
                                }
                            }
                        }
                        else {
                            mWheelRadiusSpinner.setSelection(0);
                        }

                        // Wheel calibration needs only the radius, so every other row is hidden.
                        mCalibrationSegment.findViewById(R.id.dropCounterSegment).setVisibility(View.GONE);
                        mCalibrationSegment.findViewById(R.id.wheelRadiusSegment).setVisibility(View.VISIBLE);
                        mCalibrationSegment.findViewById(R.id.chooseMeasurementRow).setVisibility(View.GONE);
                        mCalibrationSegment.findViewById(R.id.firstMeasuredRow).setVisibility(View.GONE);
                        mCalibrationSegment.findViewById(R.id.secondMeasuredRow).setVisibility(View.GONE);
                        break;

                    case e_one_point:
                    case e_two_point:
                    case e_log_two_point:
                        // One-point calibration hides the second row with INVISIBLE, which keeps
                        // its layout space, and the two-point types show it.
                        mCalibrationSegment.findViewById(R.id.secondMeasuredRow).setVisibility((calibrationType == EnumCalibrationType.e_one_point) ? View.INVISIBLE : View.VISIBLE);

                        if( mCalibrationData != null ) {
                            // With a stored calibration, both rows show the stored real and
                            // measured values, and the locks are shown closed at half opacity and
                            // disabled.
                            m_realReadingEditText1.setText("" + mCalibrationData.getRealValue1());
                            m_realReadingEditText2.setText("" + mCalibrationData.getRealValue2());

                            m_measuredReadingTV1.setText("" + mCalibrationData.getMeasurmentPointA());
                            m_measuredReadingTV2.setText("" + mCalibrationData.getMeasurementPointB());

                            mLock1.setImageDrawable(m_mainWindow.getResources().getDrawable(R.drawable.calibration_lock));
                            mLock1.setImageAlpha(128);
                            mLock1.setEnabled(false);
                            mLock2.setImageDrawable(m_mainWindow.getResources().getDrawable(R.drawable.calibration_lock));
                            mLock2.setImageAlpha(128);
                            mLock2.setEnabled(false);

                            updateEditTextEnabledState( m_realReadingEditText1, false );
                            updateEditTextEnabledState( m_realReadingEditText2, false );

                            // Marking both points closed also stops live readings from being
                            // written into the measured fields.
                            mLockState = BOTH_LOCKS;
                        } else {
                            // Without a stored calibration, both real-reading fields accept input
                            // and both points start open.
                            updateEditTextEnabledState( m_realReadingEditText1, true );
                            updateEditTextEnabledState(m_realReadingEditText2, true);
                            mLockState = BOTH_LOCKS_OPEN;
                        }
                        break;

                }
            }
            else {
                // With no view that can be calibrated, the manual calibration header is hidden
                // entirely.
                mCalibratedMeasurementIndex = -1;
                mManualCalibrationTextView.setVisibility( View.GONE );
                mManualCalibrationImageView.setVisibility( View.GONE );
            }

        }

        // Refreshes the header text and the Calibrate button for the state that was just set up.
        updateCalibrateTextView();
    }

    private void setDialogOnClickListeners()
    {
        // Calibrate calibrates when nothing is stored and resets when a calibration exists; it
        // then hides the keyboard and refreshes the button.
        m_CalibrateTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if( mCalibrationData == null ) {
                            synchronized (mViewsList) {
                                EnumCalibrationType calibrationType = getCalibrationType(mViewsList.keyAt(mCalibratedMeasurementIndex));

                                // The drop volume text is parsed again here; the watcher only
                                // enables the button for a positive volume.
                                if( calibrationType == EnumCalibrationType.e_drop_counter ) {
                                    String volumeReadingText = mDropCounterVolumeEditText.getText().toString().replace(',','.');
                                    calibrateSensorWithRealValues(new Float(volumeReadingText ), -1, -1, -1 );
                                    mDropCounterVolumeEditText.setEnabled( false );
                                }
                                else if( calibrationType == EnumCalibrationType.e_rotary_motion || calibrationType == EnumCalibrationType.e_smart_pulley ) {
                                    String wheelSizeText = mWheelRadiusSpinner.getSelectedItem().toString();
                                    calibrateSensorWithRealValues(new Float(wheelSizeText ), -1, -1, -1 );
                                    mWheelRadiusSpinner.setEnabled( false );
                                }
                                else {
                                    // Point calibration pairs each typed real value with the
                                    // measured value that was frozen in its text view when the
                                    // point was locked.
                                    String realReading1Text = m_realReadingEditText1.getText().toString().replace(',','.');
                                    Float realReading1Value = new Float(realReading1Text);
                                    Float measuredReading1Value;
                                    Float realReading2Value;
                                    Float measuredReading2Value;

                                    String measuredReading1Text = m_measuredReadingTV1.getText().toString().replace(',','.');
                                    measuredReading1Value = new Float(measuredReading1Text);

                                    EnumCalibrationType calibrationType2 = getCalibrationType(mViewsList.keyAt(mCalibratedMeasurementIndex));
                                    // One-point calibration passes -1 for both second-point
                                    // values.
                                    if(calibrationType2 == EnumCalibrationType.e_one_point){
                                        calibrateSensorWithRealValues(realReading1Value, measuredReading1Value, -1f, -1f);
                                    }
                                    else {
                                        String realReading2Text = m_realReadingEditText2.getText().toString().replace(',','.');
                                        realReading2Value = new Float(realReading2Text);
                                        String measuredReading2Text = m_measuredReadingTV2.getText().toString().replace(',','.');
                                        measuredReading2Value = new Float(measuredReading2Text);
                                        calibrateSensorWithRealValues(realReading1Value, measuredReading1Value, realReading2Value, measuredReading2Value);
                                    }
                                }
                            }
                        }
                        else  {
                            // With a calibration stored, the same button acts as Reset.
                            resetCalibrationData();
                        }

                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                        imm.hideSoftInputFromWindow( view.getWindowToken(), 0);

                        updateCalibrateTextView();
                    }
                }
        );

        // Changing the measurement rebuilds the section only when the calibration type changes;
        // for example, switching between two two-point views keeps the points already entered.
        mSpinnerMeasurementSelection.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the current position again, as the spinner does when setSelection
                // repeats it, changes nothing.
                if( mCalibratedMeasurementIndex != position ) {
                    // check if calibration type is change
                    EnumCalibrationType currentCalibrationType = getCalibrationType( mViewsList.keyAt(mCalibratedMeasurementIndex) );
                    EnumCalibrationType newCalibrationType = getCalibrationType( mViewsList.keyAt(position) );
                    boolean updateDialog = currentCalibrationType != newCalibrationType;

                    mCalibratedMeasurementIndex = position;

                    if( updateDialog ) {
                        setDialogInitialVisibility();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );

        mLock1.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                lockClicked( FIRST_LOCK );
            }
        }  );
        mLock2.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                lockClicked( SECOND_LOCK );
            }
        }  );

        // Both the header text and its arrow go to this dialog's onClick, which toggles the
        // section.
        mManualCalibrationTextView.setOnClickListener( this );
        mManualCalibrationImageView.setOnClickListener( this );
    }

    /**
     * Called from outside the dialog; it lets the main window handle the positive result first,
     * then clears the main window's reference to this dialog and calls its stopCMd.
     */
    void onDismiss(){
        m_mainWindow.onMeasurmentsDialogPositiveClick();
        m_mainWindow.m_CalibrationDialog = null;
        m_mainWindow.stopCMd();
    }

    /**
     * Flips the clicked point between locked and unlocked, then refreshes whether Calibrate may be
     * pressed.
     */
    private void lockClicked( byte whichLock )
    {
        switch (whichLock) {
            case FIRST_LOCK: {
                // The literals 1 and 2 match FIRST_LOCK and SECOND_LOCK.
                setLockState((byte) 1, !isLockLocked((byte) 1));
                break;
            }

            case SECOND_LOCK: {
                setLockState((byte) 2, !isLockLocked((byte) 2));
                break;
            }
        }

        updateCalibrateTextView();
    }


    /**
     * Locking freezes a point only if its measured and real values parse and, when the other point
     * is already locked, both values differ from that point's values. Unlocking clears the typed
     * real value and reopens the field. Any other lock id, including BOTH_LOCKS, is ignored.
     */
    private void setLockState( byte whichLock, boolean state )
    {
        EditText lockEditText,otherEditText;
        TextView lockMeasureReadingTextView,otherMeasureReadingTextView;
        ImageView lockImageView;
        byte otherLock;

        switch( whichLock )
        {
            case FIRST_LOCK:
                lockEditText = m_realReadingEditText1;
                otherEditText = m_realReadingEditText2;
                lockMeasureReadingTextView = m_measuredReadingTV1;
                otherMeasureReadingTextView = m_measuredReadingTV2;

                lockImageView = mLock1;
                // The lock id is reused from here on as the bit mask that is set in or cleared
                // from mLockState.
                whichLock = FIRST_LOCK_CLOSED;
                otherLock = SECOND_LOCK;
                break;

            case SECOND_LOCK:
                lockEditText = m_realReadingEditText2;
                otherEditText = m_realReadingEditText1;
                lockMeasureReadingTextView = m_measuredReadingTV2;
                otherMeasureReadingTextView = m_measuredReadingTV1;
                lockImageView = mLock2;
                whichLock = SECOND_LOCK_CLOSED;
                otherLock = FIRST_LOCK;
                break;

            default:
                return;
        }

        if( state )
        {
            // The measured value is the live reading last written into the text view, so a lock
            // with no reading yet shows the empty-measured-reading message.
            String measuredReadingText = lockMeasureReadingTextView.getText().toString().replace(',','.');
            float lockMeasuredReading;
            try {
                lockMeasuredReading = new Float( measuredReadingText );
            }
            catch (NumberFormatException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_mainWindow);
                builder.setMessage(m_mainWindow.getResources().getString(R.string.Measured_Reading_empy))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();

                return;
            }

            // An empty or unparseable real value keeps the point open and shows a message.
            String realReadingText = lockEditText.getText().toString().replace(',','.');
            float lockRealReading;

            try {
                lockRealReading = new Float( realReadingText );
            }
            catch (NumberFormatException e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_mainWindow);
                builder.setMessage(m_mainWindow.getResources().getString(R.string.Real_Reading_empy) )
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();

                return;
            }

            // the two calibration points must differ from each other
            if( isLockLocked( otherLock )) {
                String otherMeasuredReadingText = otherMeasureReadingTextView.getText().toString().replace(',','.');
                // The other point's values were already checked when that point was locked, so
                // they are parsed without a catch.
                float otherMeasuredReadingValue = new Float( otherMeasuredReadingText );

                // Values are compared exactly as floats: measured readings of 2.5 and 2.5 are
                // rejected, while 2.5 and 2.501 are accepted.
                if( otherMeasuredReadingValue == lockMeasuredReading ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_mainWindow);
                    builder.setMessage(m_mainWindow.getResources().getString(R.string.measured_points_not_different) )
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();

                    return;
                }

                String otherRealReadingText = otherEditText.getText().toString().replace(',','.');
                float otherRealReadingValue = new Float( otherRealReadingText );

                if( otherRealReadingValue == lockRealReading ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_mainWindow);
                    builder.setMessage(m_mainWindow.getResources().getString(R.string.real_reading_points_not_different) )
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();

                    return;
                }
            }

            // The lock image changes to the closed icon, but its opacity is left as it was.
            lockImageView.setImageDrawable( m_mainWindow.getResources().getDrawable(R.drawable.calibration_lock));
            updateEditTextEnabledState( lockEditText, false );
            // Adds this point's bit; locking the second point while the first is locked gives 1 |
            // 2 = 3.
            mLockState |= whichLock;
        }
        else {
            updateEditTextEnabledState( lockEditText, true );
            lockEditText.setText("");
            // Removes this point's bit; unlocking the first point from state 3 gives 3 & ~1 = 2.
            mLockState &= ~whichLock;

            // Full opacity undoes the half opacity used for the locks of a stored calibration.
            lockImageView.setImageAlpha( 255 );
            lockImageView.setImageDrawable(m_mainWindow.getResources().getDrawable(R.drawable.calibration_unlock));
            lockImageView.setEnabled(true);
        }
    }

    /**
     * With a stored calibration this shows its time and a Reset button that is always enabled.
     * Without one, it sets the Calibrate label and prepares the inputs of the chosen measurement's
     * type. With no chosen measurement it leaves the button untouched.
     */
    private void updateCalibrateTextView()
    {
        if( mCalibrationData != null ) {
            mManualCalibrationTextView.setText( generateCalibratedAtString(mCalibrationData.getCalibratoinTime()) );
            mManualCalibrationTextView.setTextColor( Color.BLACK );
            mManualCalibrationImageView.setVisibility(View.INVISIBLE);
            mCalibrationSegment.setVisibility( View.VISIBLE );
            m_CalibrateTextView.setText(R.string.calibration_reset );
            m_CalibrateTextView.setEnabled( true );
        }
        else {
            if( mCalibratedMeasurementIndex != -1 ) {
                m_CalibrateTextView.setText(R.string.Calibrate);

                EnumCalibrationType currentCalibrationType = getCalibrationType(mViewsList.keyAt(mCalibratedMeasurementIndex));

                switch (currentCalibrationType) {
                    case e_drop_counter: {
                        // Setting the drop volume text fires the volume watcher, which enables the
                        // button for this positive default.
                        mDropCounterVolumeEditText.setText("0.04");
                        break;
                    }



                    case e_one_point: {
                        // One-point calibration needs only the first point locked.
                        m_CalibrateTextView.setEnabled(isLockLocked((byte) FIRST_LOCK));
                        break;
                    }

                    case e_two_point:
                    case e_log_two_point: {
                        // Two-point and log two-point calibration need both bits set, that is,
                        // mLockState equal to 3.
                        m_CalibrateTextView.setEnabled(isLockLocked((byte) BOTH_LOCKS));
                        break;
                    }

                    case e_rotary_motion:
                    case e_smart_pulley: {
                        // The wheel radius returns to the first listed value.
                        mWheelRadiusSpinner.setSelection( 0 );
                        break;
                    }


                }

            }
        }
    }


    /**
     * BOTH_LOCKS is true only when both bits are set; any other lock id gives false.
     */
    private boolean isLockLocked( byte whichLock )
    {
        switch( whichLock )
        {
            case FIRST_LOCK:
                return (mLockState & FIRST_LOCK_CLOSED) == FIRST_LOCK_CLOSED;

            case SECOND_LOCK:
                return (mLockState & SECOND_LOCK_CLOSED) == SECOND_LOCK_CLOSED;

            case BOTH_LOCKS:
                return (mLockState & BOTH_LOCKS_CLOSED) == BOTH_LOCKS_CLOSED;
        }

        return false;
    }

    /**
     * Formats the epoch millisecond time with the pattern day/month/two-digit year and 24-hour
     * time in the default time zone, then inserts it into the localized calibrated-at string.
     */
    private String generateCalibratedAtString(long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
        return String.format(m_mainWindow.getResources().getString(R.string.calibrated_at_DateTime), simpleDateFormat.format( new Date(date) )) ;
    }

    /**
     * Rebuilds the spinner from the checked views whose calibration type is not e_none, in
     * increasing view index order, and keeps the previously chosen view if it is still listed. For
     * example, with views 0, 2 and 3 checked and view 2 not calibratable, the keys are 0 and 3 at
     * positions 0 and 1, and a previous choice of view 3 becomes position 1.
     */
    private void initializeMeasurementsSpinner( boolean isFromCheckbox )
    {
        // The previous view index is read before the map is cleared, while the old position still
        // resolves.
        int previousMeasurment = mCalibratedMeasurementIndex!=-1? mViewsList.keyAt( mCalibratedMeasurementIndex): -1;
        // Stays true unless the previous view is found again, so a checkbox change that removes
        // the chosen view resets the stored calibration.
        boolean clearCalibrationData = true;
        mCalibratedMeasurementIndex = -1;

        synchronized (mViewsList) {
            mViewsList.clear();

            if (mSensorParameters != null && mSensorNameAndStatus != null ) {

                List<String> spinnerList = new ArrayList<>();
                for (int buttonTag = 0; buttonTag < m_mainWindow.m_measurmentDialogSelectedIndexes.length; buttonTag++) {
                    if (m_mainWindow.m_measurmentDialogSelectedIndexes[buttonTag] ) {
                        boolean canCalibrate = mSensorParameters.getViewByIndex(buttonTag).getCalibrationType() != EnumCalibrationType.e_none;

                        if (canCalibrate ) {
                            SensorViewParameters view = (SensorViewParameters) mSensorParameters.getViewByIndex(buttonTag);
                            // The map keeps keys sorted, and since view indexes arrive in
                            // increasing order, each new key lands at the next spinner position.
                            mViewsList.append(buttonTag, view.getName());// save spinner items index to map to viewIndex for calculation

                            float minimum = view.getMinimum();
                            float maximum = view.getMaximum();

                            String viewName;
                            // A view with a real range is labelled with its minimum, the localized
                            // "to", its maximum or the infinity text when the maximum is
                            // Float.MAX_VALUE, and its units; a view whose minimum equals its
                            // maximum shows only its name.
                            if( minimum != maximum ) {
                                if( maximum == Float.MAX_VALUE ) {
                                    viewName = view.getName() + " " + minimum + " " + getContext().getString(R.string.To) + getContext().getString(R.string.infinity)+" (" + view.getMeasuredUnitsName() +")";
                                }
                                else {
                                    viewName = view.getName() + " " + minimum + " " + getContext().getString(R.string.To) + " " + maximum + " (" + view.getMeasuredUnitsName() + ")";
                                }
                            }
                            else {
                                viewName = view.getName();
                            }
                            spinnerList.add(viewName);

                            if( buttonTag == previousMeasurment ) {
                                // The new position is the entry just appended, that is, the last
                                // one.
                                mCalibratedMeasurementIndex = mViewsList.size() - 1;
                                clearCalibrationData = false;
                            }
                        }

                    }

                }

                // With no entries the old adapter is left in place and the index stays -1.
                if (mViewsList.size() > 0) {
                    mSpinnerMeasurementSelection.setAdapter(new ArrayAdapter<String>(m_mainWindow, R.layout.simple_spinner_item, spinnerList ));

                    // When the previous view is gone, the first listed view is chosen.
                    if (mCalibratedMeasurementIndex == -1 ) {
                        mCalibratedMeasurementIndex = 0;
                        mSpinnerMeasurementSelection.setSelection(mCalibratedMeasurementIndex );
                    }
                    else if( mSpinnerMeasurementSelection.getSelectedItemPosition() != mCalibratedMeasurementIndex ) {
                        mSpinnerMeasurementSelection.setSelection(mCalibratedMeasurementIndex );
                    }

                    EnumCalibrationType calibrationType = getCalibrationType( mViewsList.keyAt(mCalibratedMeasurementIndex) );
                    // The chooser row is hidden when there is only one choice, and for the drop
                    // counter and wheel types, which hide that row in their own layouts.
                    if (mViewsList.size() == 1 || calibrationType == EnumCalibrationType.e_drop_counter || calibrationType == EnumCalibrationType.e_rotary_motion || calibrationType == EnumCalibrationType.e_smart_pulley) {
                        mCalibrationSegment.findViewById(R.id.chooseMeasurementRow).setVisibility(View.GONE);
                    } else {
                        mCalibrationSegment.findViewById(R.id.chooseMeasurementRow).setVisibility( View.VISIBLE );
                    }
                }
            }
        }

        // Only a rebuild from a row switch collapses the section and removes the stored
        // calibration when the previous view is no longer listed.
        if( isFromCheckbox ) {
            if (clearCalibrationData) {
                mCalibrationSegment.setVisibility(View.GONE);



                mManualCalibrationImageView.setImageResource(R.drawable.calibration_arrow_down);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mManualCalibrationImageView.getWindowToken(), 0);

                resetCalibrationData();
            }
        }
    }

    /**
     * Shows the range picker only when the sensor has range names and its adapter type is not ISE,
     * force or magnetic; otherwise it hides the picker and its label.
     */
    private void initializeRangePicker()
    {
        NumberPickerHolder numberPickerHolder = (NumberPickerHolder) findViewById(R.id.RangePicker);
        if(mSensorParameters!=null){
            String strings[] = mSensorParameters.getSensorRangesNames();
            if(strings != null && m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_sensorTypeAndIndex.m_sensorsListIndex).m_genericType !=
                    EnumSensorAdapterType.e_ise_sensor && m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_sensorTypeAndIndex.m_sensorsListIndex).m_genericType !=
                    EnumSensorAdapterType.e_dt_force_sensor && m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_sensorTypeAndIndex.m_sensorsListIndex).m_genericType !=
                    EnumSensorAdapterType.e_dt_magnetic_sensor){
                numberPickerHolder.getNumberPicker().setDisplayedValues( strings );
                numberPickerHolder.getNumberPicker().setMinValue( 0 );
                numberPickerHolder.getNumberPicker().setMaxValue( strings.length - 1 );
                numberPickerHolder.getNumberPicker().setWrapSelectorWheel( false );

                // The initial index is the position of the sensor's ID in its list of range IDs,
                // stored both in the main window and locally.
                m_mainWindow.lastSensorRangeSelectedIndex = getStringIndexBySensorParameters(mSensorParameters);
                mRangeIndex = m_mainWindow.lastSensorRangeSelectedIndex;
                numberPickerHolder.getNumberPicker().setValue(m_mainWindow.lastSensorRangeSelectedIndex);
                // A value change is committed at once only when the picker is idle; changes made
                // while it is flinging are held in mRangeIndex and committed by the scroll
                // listener when scrolling stops.
                numberPickerHolder.getNumberPicker().setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        mRangeIndex = newVal;
                        if(m_LastRangeScrollState==0) {
                            // Committing stores the new index in the main window, flags that the
                            // range must be set, and calls the main window's stopCMd.
                            if(m_mainWindow.lastSensorRangeSelectedIndex != mRangeIndex) {
                                m_mainWindow.lastSensorRangeSelectedIndex = mRangeIndex;
                                m_setRangeRequired = true;
                                m_mainWindow.stopCMd();
                            }
                        }
                    }
                } );
                // The scroll state is recorded first, so the value listener knows whether the
                // picker is still scrolling.
                numberPickerHolder.getNumberPicker().setOnScrollListener(new NumberPicker.OnScrollListener() {
                    @Override
                    public void onScrollStateChange(NumberPicker picker, int scrollState) {
                        m_LastRangeScrollState = scrollState;

                        if(m_LastRangeScrollState==0) {
                            if(m_mainWindow.lastSensorRangeSelectedIndex != mRangeIndex) {
                                m_mainWindow.lastSensorRangeSelectedIndex = mRangeIndex;
                                m_setRangeRequired = true;
                                m_mainWindow.stopCMd();
                            }
                        }
                    }
                });

                return;
            }
        }

        numberPickerHolder.setVisibility(View.GONE);
        mSensorIconAndNameLayout.findViewById(R.id.SensorRangeTextView).setVisibility( View.GONE );
    }

    /**
     * Linear search for the sensor's ID among its range IDs; for range IDs [10, 11, 12] and an ID
     * value of 11 it returns 1, and it returns -1 when the ID is not in the list.
     */
    private static int getStringIndexBySensorParameters( SensorParameters sensorParameters )
    {
        int stringIndex = -1;

        List<Integer> rangeIDs = sensorParameters.getRangeIds();
        for( int i=0;i< rangeIDs.size();i++ )
        {
            if( sensorParameters.getSensorID().getVal() == rangeIDs.get(i) )
            {
                stringIndex = i;
                break;
            }
        }

        return stringIndex;
    }
    /**
     * Turns touch, focus and cursor on or off rather than calling setEnabled, so a frozen field
     * can still show its value.
     */
    public void updateEditTextEnabledState(EditText editText, boolean state)
    {
        editText.setClickable(state);
        editText.setCursorVisible(state);
        editText.setFocusable(state);
        editText.setFocusableInTouchMode(state);
    }


    /**
     * Accepts readings only when more than 1000 ms have passed since the last accepted update;
     * with the last update at 5000 ms, a call at 5800 is dropped and one at 6001 is accepted. The
     * first call is always accepted, since the last time starts at 0.
     */
    public void onReceivedCurrentReadings(ArrayList<float[]> currentReadingsList ) {
        Date date = Calendar.getInstance().getTime();

        long currentTimeInMilliseconds = date.getTime();
        if( currentTimeInMilliseconds - mLastCurrentReadingUpdateMillisecond > UPDATE_CURRENT_READING_PERIOD) {
            mLastCurrentReadingUpdateMillisecond = currentTimeInMilliseconds;
            mConvertedValues = currentReadingsList;
            if( mListAdapter != null ) {
                // The list adapter receives the same throttled readings and redraws its rows.
                mListAdapter.setCurrentReadingValues(currentReadingsList);
            }

            updateCalibrationCurrentValues();
        }
    }

    /**
     * Writes the chosen view's current reading into each measured field whose point is not locked,
     * so locking a point freezes the value shown at that moment. It runs only while the dialog is
     * showing, the section is open and no calibration is stored.
     */
    private void updateCalibrationCurrentValues()
    {
        if( isShowing() && mCalibrationSegment.getVisibility() == View.VISIBLE && mCalibrationData == null ) {
            if( mConvertedValues != null ) {
                synchronized (mViewsList) {
                    // Converts the spinner position to a view index, then takes element 0 of that
                    // view's reading array.
                    float currentValue = mConvertedValues.get(mViewsList.keyAt(mCalibratedMeasurementIndex))[0];
                    String currentValueText = mDecimalFormat.format(currentValue);
                    if( !isLockLocked( (byte) 1 ) && (m_measuredReadingTV1 != null )) {
                        m_measuredReadingTV1.setText("" + currentValueText);
                    }

                    if( !isLockLocked( (byte) 2 ) && (m_measuredReadingTV2 != null )) {
                        m_measuredReadingTV2.setText("" + currentValueText);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no calibration is stored. Otherwise removes the stored calibration,
     * reopens both points and re-enables the inputs for the current type. With no chosen
     * measurement (mCalibratedMeasurementIndex -1), no type's own inputs are re-enabled.
     */
    private void resetCalibrationData() {
        if( mCalibrationData != null && mSensorNameAndStatus != null ) {
            // Removes the stored calibration through LabmatesHandler first, then clears the local
            // copy so the button logic falls back to Calibrate.
            LabmatesHandler.getInstance().removeCalibrationDataForSensor(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId );
            mCalibrationData = null;

            mManualCalibrationTextView.setText(m_mainWindow.getResources().getString(R.string.calibration_manual_calibration));
            mManualCalibrationTextView.setTextColor( m_mainWindow.getResources().getColor(R.color.calibrationManualCalibrationTextColor ) );
            mManualCalibrationImageView.setVisibility(View.VISIBLE);

            // Both locks go back to the open icon at full opacity and can be clicked again.
            mLock1.setImageResource( R.drawable.calibration_unlock );
            mLock1.setImageAlpha( 255 );
            mLock1.setEnabled(true);

            mLock2.setImageResource( R.drawable.calibration_unlock );
            mLock2.setImageAlpha( 255 );
            mLock2.setEnabled(true);

            m_realReadingEditText1.setText("");
            m_realReadingEditText2.setText("");

            updateEditTextEnabledState( m_realReadingEditText1, true );
            updateEditTextEnabledState( m_realReadingEditText2, true );

            // Only the drop counter and wheel types have their own inputs to re-enable, which the
            // constructor or a calibration had frozen.
            EnumCalibrationType calibrationType = mCalibratedMeasurementIndex >= 0 ? getCalibrationType( mViewsList.keyAt(mCalibratedMeasurementIndex) ) : EnumCalibrationType.e_none;

            if( calibrationType == EnumCalibrationType.e_drop_counter ) {
                mDropCounterVolumeEditText.setEnabled( true );
            }
            else if( calibrationType == EnumCalibrationType.e_rotary_motion || calibrationType == EnumCalibrationType.e_smart_pulley ) {
                mWheelRadiusSpinner.setEnabled( true );
            }

            mSpinnerMeasurementSelection.setEnabled( true );

            // Clearing every bit reopens both points and lets live readings flow into both
            // measured fields again.
            mLockState = 0;
        }
    }

    /**
     * Looks up every control this class uses; most are searched inside the calibration segment,
     * and this must run before any other setup touches these fields.
     */
    private void bindDialogControls() {
        mManualCalibrationTextView = (TextView) findViewById( R.id.ManualCalibrationTextView );
        mManualCalibrationImageView = (ImageView)findViewById( R.id.ManualCalibrationImageView );
        mSensorIconAndNameLayout = findViewById(R.id.sensorIconAndNameLayout);
        mCalibrationSegment = findViewById( R.id.calibrationSegment );
        mSpinnerMeasurementSelection = mCalibrationSegment.findViewById(R.id.spinnerMeasurementSelection);
        m_measuredReadingTV1 = mCalibrationSegment.findViewById(R.id.measuredReading1TextView);
        m_measuredReadingTV2 = mCalibrationSegment.findViewById(R.id.measuredReading2TextView);
        m_realReadingEditText1 = mCalibrationSegment.findViewById(R.id.realReading1EditText);
        m_realReadingEditText2 = mCalibrationSegment.findViewById(R.id.realReading2EditText);
        mDropCounterVolumeEditText = mCalibrationSegment.findViewById( R.id.dropVolumeEditText );

        mWheelRadiusSpinner = mCalibrationSegment.findViewById( R.id.wheelRadiusSpinner );
        mLock1 = mCalibrationSegment.findViewById(R.id.point1lock);
        mLock2 = mCalibrationSegment.findViewById(R.id.point2lock);
        m_CalibrateTextView = mCalibrationSegment.findViewById(R.id.CalibrateTextView);
    }


    @Override
    public void onClick(View v) {

        switch( v.getId() ) {
            case R.id.ManualCalibrationTextView:
            case R.id.ManualCalibrationImageView:
                // The header opens or closes the section only while no calibration is stored; with
                // a calibration, the section is shown by updateCalibrateTextView instead.
                if( mCalibrationData == null ) {
                    toggleCalibrationSection();
                }
                break;
        }
    }

    /**
     * Opening re-runs the section layout for the current measurement before showing it; closing
     * hides the section, swaps the arrow and hides the keyboard.
     */
    private void toggleCalibrationSection()
    {
        if( mCalibrationSegment.getVisibility() == View.GONE ) {
            setDialogInitialVisibility();

            mCalibrationSegment.setVisibility(View.VISIBLE);
            mManualCalibrationImageView.setImageResource(R.drawable.calibration_arrow_up);

        } else {
            mCalibrationSegment.setVisibility( View.GONE );
            mManualCalibrationImageView.setImageResource(R.drawable.calibration_arrow_down);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mManualCalibrationImageView.getWindowToken(), 0);
        }

        onDialogStartup = false;
    }

    /**
     * List adapter that draws one row per sensor view; the row count comes from the constructor,
     * not from items added to the adapter.
     */
    public static class CMeasurmentRecordAdapter extends ArrayAdapter<CMeasurementRecord>
    {
        private static final int			INIT_POSITION = -1;
        private CMainWindow                 mMainWin;
        private int                         mMeasurementsCount;
        private SensorParameters			mSensorParameters;
        private ArrayList<float[]>			mConvertedValues = null;
        private DecimalFormat 				mDecimalFormat = new DecimalFormat("#.###");


        public CMeasurmentRecordAdapter(Context context, int resource, int cnt, SensorParameters sensorParameters)
        {
            super(context, resource);
            mMainWin = (CMainWindow) context;
            mMeasurementsCount = cnt;
            mSensorParameters = sensorParameters;
        }

        /**
         * Stores the readings and asks the list to redraw, so each visible row shows its new
         * value.
         */
        void setCurrentReadingValues( ArrayList<float[]> convertedValues ) {
            mConvertedValues = convertedValues;
            notifyDataSetChanged();
        }

        /**
         * Reuses a row's holder through the view tag, updates its position and tags, and fills the
         * name, active switch, icon, current reading and set-as-zero state from the shared
         * selection array and the sensor parameters.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent)
        {
            CMeasurementRecord cmDialogRecord;

            if( convertView != null ) {
                cmDialogRecord = (CMeasurementRecord) convertView.getTag();
                // A recycled row keeps its holder but must take on the new position, which picks
                // the plot color and the reading.
                cmDialogRecord.mViewNumber = position;
            }
            else {
                convertView = mMainWin.getLayoutInflater().inflate(R.layout.sensor_settings_record, null );

                cmDialogRecord = new CMeasurementRecord();
                cmDialogRecord.mMeasurementActiveSwitch = (convertView.findViewById(R.id.isMeasurmentOnSwitch));
                cmDialogRecord.mMeasurementIcon = (convertView.findViewById(R.id.measurmentIcon));
                cmDialogRecord.mMeasurementName = (convertView.findViewById(R.id.measurmentName));
                cmDialogRecord.mMeasurementCurrentReading = (convertView.findViewById(R.id.measurementCurrentReading));
                cmDialogRecord.mSplitAxisLayout = convertView.findViewById( R.id.splitAxisLayout );
                cmDialogRecord.mSetAsZeroLayout = convertView.findViewById( R.id.setAsZeroLayout );

                cmDialogRecord.mMeasurementSetAsZeroSwitch = cmDialogRecord.mSetAsZeroLayout.findViewById( R.id.setAsZeroSwitch );
                cmDialogRecord.mMeasurementSplitAxisSwitch = cmDialogRecord.mSplitAxisLayout.findViewById( R.id.splitAxisSwitch );

                cmDialogRecord.mViewNumber = position;
                // The split axis controls are always hidden.
                cmDialogRecord.mSplitAxisLayout.setVisibility( View.GONE );
                convertView.setTag( cmDialogRecord );

            }

            // The switches carry the row position so their listeners can index the selection array
            // and the readings.
            cmDialogRecord.mMeasurementActiveSwitch.setTag( position );
            cmDialogRecord.mMeasurementSetAsZeroSwitch.setTag( position );

            if( mSensorParameters != null ) {
                // The tag is already updated, so a listener left on a recycled row sees a value
                // equal to the array entry and does nothing.
                cmDialogRecord.mMeasurementActiveSwitch.setChecked(mMainWin.m_measurmentDialogSelectedIndexes[position]);

                SensorViewParameters view = (SensorViewParameters) mSensorParameters.getViewByIndex(position);
                String unitsName = view.getMeasuredUnitsName();
                float minimum = view.getMinimum();
                float maximum = view.getMaximum();

                String viewName;
                if( minimum != maximum ) {
                    if( maximum == Float.MAX_VALUE ) {
                        viewName = view.getName() + " " + minimum + " " + getContext().getString(R.string.To)+ " "+getContext().getString(R.string.infinity);
                    }
                    else {
                        viewName = view.getName() + " " + minimum + " " + getContext().getString(R.string.To) + " " + maximum;
                    }

                    if( unitsName != null && unitsName.length() != 0 ) {
                        viewName += " (" + unitsName + ")";
                    }

                    // When the sensor has range names, the name of its current range is appended,
                    // found by the same range ID search used for the picker.
                    if( mSensorParameters.getRangeNames() != null && mSensorParameters.getRangeNames().size() != 0 ) {
                        int rangeIndex = getStringIndexBySensorParameters(mSensorParameters);
                        viewName += " - " + mSensorParameters.getRangeNames().get( rangeIndex );
                    }

                }
                else {
                    if( unitsName != null && unitsName.length() != 0 ) {
                        viewName = view.getName() + " (" + unitsName + ")";
                    }
                    else {
                        viewName = view.getName();
                    }
                }

                cmDialogRecord.mMeasurementName.setText(viewName );
            }

            // Runs after setChecked, since both the clickable state and the icon depend on the
            // switch's checked state.
            updateMeasurementActivationSwitchState(cmDialogRecord);
            boolean measurmentActive = cmDialogRecord.mMeasurementActiveSwitch.isChecked();
            updateMeasurementIconAndTextColor( cmDialogRecord, measurmentActive );

            setCheckChangeListeners( cmDialogRecord );

            Float currentValue = null;

            // A view with no reading yet shows "-"; for example, two readings for three rows
            // leaves the third row showing "-".
            if( mConvertedValues != null && mConvertedValues.size() > position ) {
                currentValue = mConvertedValues.get(position)[0];
                String currentValueText = mDecimalFormat.format( currentValue );
                cmDialogRecord.mMeasurementCurrentReading.setText( currentValueText );
            }
            else {
                cmDialogRecord.mMeasurementCurrentReading.setText( "-" );
            }

            setSetAsZeroVisibilityAndState( currentValue, cmDialogRecord );

            return convertView;
        }

        /**
         * Shows set-as-zero only for sensors that support it. The switch is checked when a nonzero
         * zero offset is stored, and disabled when there is nothing to zero, that is, no reading
         * or a zero reading with no offset stored.
         */
        private void setSetAsZeroVisibilityAndState( Float currentValue, CMeasurementRecord cmDialogRecord ) {
            if( mSensorParameters != null && mSensorParameters.getCanSetZero() ){
                // Reads the zero offset for the sensor held in the dialog's static entry.
                float zeroCalibration = LabmatesHandler.getInstance().getZeroCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId);

                cmDialogRecord.mSetAsZeroLayout.setVisibility( View.VISIBLE  );
                cmDialogRecord.mMeasurementSetAsZeroSwitch.setChecked( zeroCalibration != 0 );

                if( (currentValue == null || currentValue == 0 ) && zeroCalibration == 0 ) {
                    cmDialogRecord.mMeasurementSetAsZeroSwitch.setEnabled( false );
                }
                else {
                    cmDialogRecord.mMeasurementSetAsZeroSwitch.setEnabled( true );
                }
            }
            else {
                cmDialogRecord.mSetAsZeroLayout.setVisibility( View.GONE  );
            }
        }

        private void setCheckChangeListeners( CMeasurementRecord cmDialogRecord )
        {
            cmDialogRecord.mMeasurementActiveSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged( final CompoundButton buttonView, boolean isChecked) {
                    // The write, redraw and spinner rebuild happen only on a real change, which
                    // keeps the programmatic setChecked calls from getView from triggering them.
                    if( mMainWin.m_measurmentDialogSelectedIndexes[ (int) buttonView.getTag() ] != isChecked  ) {
                        mMainWin.m_measurmentDialogSelectedIndexes[ (int) buttonView.getTag() ] = isChecked;

                        mMainWin.mMeasurementsList.invalidateViews();
                        // Passes true so a stored calibration for a view that is no longer listed
                        // is removed.
                        mMainWin.m_CalibrationDialog.initializeMeasurementsSpinner(true);
                    }
                }
            } );

            // The zero listener is attached only when set-as-zero is shown.
            if( cmDialogRecord.mSetAsZeroLayout.getVisibility() != View.GONE ) {
                cmDialogRecord.mMeasurementSetAsZeroSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                        int viewNumber = (int) buttonView.getTag();
                        // Checking stores the view's current reading as the zero offset, but only
                        // when no offset is stored yet; a view with no reading stores 0.
                        // Unchecking stores 0.
                        if (isChecked) {
                            float currentZero = LabmatesHandler.getInstance().getZeroCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId);
                            if( currentZero == 0 ) {
                                if( mConvertedValues.size() > viewNumber )
                                {
                                    try {
                                        float currentValue = mConvertedValues.get(viewNumber)[0];
                                        LabmatesHandler.getInstance().setZeroCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId, currentValue, viewNumber);
                                    }
                                    catch ( NumberFormatException e ) {
                                        LabmatesHandler.getInstance().setZeroCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId, 0, viewNumber);
                                    }
                                }
                                else {
                                    LabmatesHandler.getInstance().setZeroCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId, 0, viewNumber);
                                }
                            }
                        } else {
                            LabmatesHandler.getInstance().setZeroCalibration(mSensorNameAndStatus.m_sensorChannel, mSensorNameAndStatus.m_userSensorId, 0, viewNumber);
                        }
                    }
                } );
            }
        }


        /**
         * When this row is the only checked view, its switch stops taking clicks, so at least one
         * measurement always stays active.
         */
        private void updateMeasurementActivationSwitchState( CMeasurementRecord dataRecord)
        {
            if ( dataRecord.mMeasurementActiveSwitch.isChecked() && mMainWin.m_CalibrationDialog.onlyOneMeasurmentIsChecked() ) {
                dataRecord.mMeasurementActiveSwitch.setClickable(false);
            }
            else {
                dataRecord.mMeasurementActiveSwitch.setClickable(true);
            }
        }

        /**
         * An active row shows a 48-pixel circle in the plot color for this sensor and view, with
         * black text; an inactive row shows a transparent circle with the same white border and
         * gray text.
         */
        private void updateMeasurementIconAndTextColor( CMeasurementRecord cmDialogRecord, boolean active  )
        {
            if( active ) {
                int plotColor = CMiLabDef.getPlotColor( mMainWin.m_sensorTypeAndIndex.m_sensorsListIndex, cmDialogRecord.mViewNumber );
                Bitmap bitmap = mMainWin.createColoredCircleWithBorderBitmap(48, plotColor, Color.WHITE );
                cmDialogRecord.mMeasurementIcon.setBackground(new BitmapDrawable(mMainWin.getResources(), bitmap));
                cmDialogRecord.mMeasurementName.setTextColor( mMainWin.getResources().getColor( R.color.black ) );
            }
            else {
                Bitmap bitmap = mMainWin.createColoredCircleWithBorderBitmap(48, Color.argb( 0, 0, 0, 0), Color.WHITE );
                cmDialogRecord.mMeasurementIcon.setBackground(new BitmapDrawable(mMainWin.getResources(), bitmap));
                cmDialogRecord.mMeasurementName.setTextColor( mMainWin.getResources().getColor( R.color.gray ) );
            }
        }

        /**
         * Returns the count given at construction, so rows appear without any items being added to
         * the adapter.
         */
        @Override
        public int getCount(){
            return mMeasurementsCount;
        }
    }

    /**
     * Row view holder stored in each row's tag, so a recycled row does not repeat the view
     * lookups.
     */
    public static class CMeasurementRecord {
        Switch mMeasurementActiveSwitch;
        View mMeasurementIcon;
        TextView mMeasurementName;
        View mSetAsZeroLayout;
        Switch mMeasurementSetAsZeroSwitch;
        Switch mMeasurementSplitAxisSwitch;
        private TextView mMeasurementCurrentReading;
        View mSplitAxisLayout;

        /**
         * Row position, used to pick the plot color of the active icon.
         */
        int mViewNumber;

    }
}
