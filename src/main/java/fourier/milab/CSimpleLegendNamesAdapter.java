package fourier.milab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

  /**
   * Adapter for the legend list view with the names of the measurements.
   */
  class CSimpleLegendNamesAdapter extends ArrayAdapter<CHomeWindow.CLegendRecord> {

    /**
     * The row count comes from homeWin.legendList, not from the ArrayAdapter's own storage, so
     * adding items to this adapter does not change the rows.
     */
    private CMainWindow mMainWin;
    /**
     * -1 means no row is highlighted.
     */
    int m_highlightedItem = -1;
    /**
     * Position of the one row whose checkbox is disabled so that the last enabled record cannot be
     * unchecked.
     */
    private int m_posOfOnlyLegendRecrdEnabled;

    /**
     * Contains the views that will be added in each record of the list view
     */
    private class legendViewHolder {
      CheckBox cb_sensor;
      TextView tv_sensorName , tv_portNumber;
    }

    CSimpleLegendNamesAdapter(Context context, int resource) {
      super(context, resource);
      mMainWin = (CMainWindow) context;
    }
    @Override
    public int getCount() {
      return mMainWin.homeWin.legendList.size();
    }

    @Override
    /**
     * Instantiante a holder view, or using an old one if possible,
     * inflate these views, set the text of the sensor name,
     * port number, and listeners for the views
     */
    public View getView(final int position, View view, ViewGroup parent) {
      /* reuse views */
      legendViewHolder holder ;
      // On a recycled row, the checkbox, sensor name and port number tags are reset to the new
      // position because the listeners read the position from the tag when the event fires.
      if (view != null && view.getTag() != null) {
        holder = (legendViewHolder) view.getTag();
        /* updating the tags (when value changes - this is the SAME item view)*/
        holder.cb_sensor.setTag(position);
        holder.tv_sensorName.setTag(position);
        holder.tv_portNumber.setTag(position);
        setSensorSettingsDrawable(position,holder);
        setLegendRecordText(position, holder);
      } else {
        holder = new legendViewHolder();
        LayoutInflater inflater = mMainWin.getLayoutInflater();
        view = inflater.inflate(R.layout.legend_list_item, null);
        holder.tv_sensorName = (TextView) view.findViewById(R.id.legend_item_sensor_name);
        holder.tv_sensorName.setTag(position);
        holder.tv_portNumber = (TextView) view.findViewById(R.id.legend_item_port_number);
        holder.tv_portNumber.setTag(position);
        setLegendRecordText(position, holder);
        holder.cb_sensor = (CheckBox) view.findViewById(R.id.legend_item_cb);
        holder.cb_sensor.setTag(position);
        // With a single legend record, its checkbox cannot be toggled at all.
        if (mMainWin.homeWin.legendList.size() == 1) {
          m_posOfOnlyLegendRecrdEnabled = 0;
          holder.cb_sensor.setClickable(false);
        }
        holder.cb_sensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean m_isEnabled) {
            mMainWin.setGraphDrawerState(false, true);
            // Calling setChecked from getView also fires this listener; the comparison ignores
            // calls where the record already holds the new state.
            if (mMainWin.homeWin.legendList.get((Integer) buttonView.getTag()).m_isEnabled != m_isEnabled) {
              mMainWin.homeWin.legendList.get((Integer) buttonView.getTag()).m_isEnabled = m_isEnabled;
              int m_branchKey = mMainWin.homeWin.legendList.get((Integer) buttonView.getTag()).m_branchKey;
              // -2 is the branch key of the camera record
              if (m_branchKey != -2) {
                CDataBranch db_branch = CDataManager.getInstance(CLogic.getInstance()).GetDataBranch(m_branchKey);

                db_branch.DisplayedOnGraph = m_isEnabled;
                db_branch.m_isLegendRecordEnabled = m_isEnabled;
                mMainWin.GetGraphWindow().branchVisibilityUpdated();
                mMainWin.mTableView.clearTableData(mMainWin.getTableView().getDefaultCleanTableColumnAmount());
                mMainWin.mTableView.b_experimentJustStarted = true;
                mMainWin.mTableView.updateTable();
                mMainWin.attachProperMeasurmentsrToAllMetersNew();
                // A meter with zero width has not been laid out, so it is not updated.
                if (mMainWin.getMeterView1().getWidth() > 0) {
                  mMainWin.getMeterView1().Update(true);
                }
                if (mMainWin.getMeterView2().getWidth() > 0) {
                  mMainWin.getMeterView2().Update(true);
                }
                if (mMainWin.getMeterView3().getWidth() > 0) {
                  mMainWin.getMeterView3().Update(true);
                }
                if (mMainWin.getMeterView4().getWidth() > 0) {
                  mMainWin.getMeterView4().Update(true);
                }
              } else {
                if (LabmatesHandler.getInstance().isCameraDeviceExists()) {
                  // Camera record: show the video view when it gets checked, hide it when it gets unchecked.
                  if (m_isEnabled) {
                    if (!mMainWin.videoViewVisible()) {
                      mMainWin.showVideoIcon(true);
                      mMainWin.videoIconPerformClick();
                    }
                    VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_mediaPlayerIsShownButNotPlaying, true);
                  } else {
                    if (mMainWin.videoViewVisible()) {
                      if (!mMainWin.homeWin.isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA)) {
                        mMainWin.showVideoIcon(false);
                        mMainWin.videoIconPerformClick();
                      } else {
                        mMainWin.videoIconPerformClick();
                      }
                      VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, true);
                    }
                  }
                }
              }
            }
            // After any toggle, the sole enabled record (camera excluded) is recomputed; the whole
            // list is refreshed only when it moved, so that the disabled checkbox follows it.
            int indexOfEnabled = mMainWin.homeWin.getIndexOfOnlyEnabledLegndRecordApartFromCamera();
            if (indexOfEnabled != m_posOfOnlyLegendRecrdEnabled) {
              m_posOfOnlyLegendRecrdEnabled = indexOfEnabled;
              mMainWin.homeWin.mLegendListAdapter.notifyDataSetChanged();
            }
          }
        });
        /**
         * setting the sensor name listener - when touched, the table column of this sensor is scrolled to
         * and highlighted.
         */
        if (holder.tv_sensorName != null) {
          holder.tv_sensorName.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
              int position = (Integer)v.getTag();
              // The tag position can be out of range or point to a missing or disabled record;
              // returning false leaves the touch unconsumed.
              if (mMainWin.homeWin.legendList.size() <= position
                  || mMainWin.homeWin.legendList.get(position) == null
                  || !mMainWin.homeWin.legendList.get(position).m_isEnabled) {
                 return false;
              }
              if (event.getAction() == MotionEvent.ACTION_DOWN) {
                TextView sensorNameTv = (TextView) v;
                // The full name is shown only when it is truncated, in a toast placed at the right
                // edge of the name and 5 px above its top.
                if(isTextEndElipsized(sensorNameTv)) {
                  int sensorNameArr[] = new int[2];
                  ((TextView)v).getLocationOnScreen(sensorNameArr);
                  Toast toast = Toast.makeText(mMainWin, sensorNameTv.getText(), Toast.LENGTH_SHORT);
                  toast.setGravity(Gravity.TOP | Gravity.LEFT, sensorNameArr[0] + sensorNameTv.getWidth(), sensorNameArr[1] - 5);
                  toast.show();
                }
                mMainWin.m_LegendClickedPlotKey = mMainWin.homeWin.legendList.get(position).m_branchKey;
                //calculate the number of the relevant legend list item in case that there are some legend items that are hidden.
                int curItemNumberSkippingInvisibleOnes = 0;
                for (int i = 0 ; i < position ; ++i) {
                  if (mMainWin.homeWin.legendList.get(i).m_isEnabled) {
                    curItemNumberSkippingInvisibleOnes++;
                  }
                }
                // Scrolling to the left edge first makes the following scroll-by an absolute
                // position.
                mMainWin.mTableView.tableAdapter_data.fullScrollLeft(true);
                /* The legend position is offset by two to get the table column index. */

                int position_normalized = curItemNumberSkippingInvisibleOnes + 2;
                int scrollXOffsetByColumnAmount = mMainWin.mTableView.tableAdapter_data.getWidthUpToCurrentColumn(position_normalized - 1);
                mMainWin.mTableView.tableAdapter_data.HScrollTheListBy(scrollXOffsetByColumnAmount, true);
                mMainWin.mTableView.tableAdapter_data.m_highlightedColum = position_normalized;
                m_highlightedItem = position;
                CMainWindow.mHandler.sendEmptyMessage(79);
              } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                CMainWindow.mHandler.sendEmptyMessage(78);
              }
              // Consuming ACTION_DOWN makes the later UP or CANCEL events reach this listener.
              return true;
            }
          });
          holder.tv_sensorName.setSoundEffectsEnabled(false);
        }
        setSensorSettingsDrawable(position,holder);
        view.setTag(holder);
      }
      // setChecked runs only when the state differs, because each call fires the checked-change
      // listener.
      if (position < mMainWin.homeWin.legendList.size() && holder.cb_sensor.isChecked() != mMainWin.homeWin.legendList.get(position).m_isEnabled) {
        holder.cb_sensor.setChecked(mMainWin.homeWin.legendList.get(position).m_isEnabled);
      }
      if (position == m_highlightedItem) {
        view.setBackgroundColor(Color.rgb(35, 240, 255));
      }//highlighted color
      else {
        view.setBackgroundColor(Color.argb(0, 0, 0, 0));
      } //transparent color
      // Below is for the purpose of displaying the last legend record checkbox checked but disabled.
      if (!holder.cb_sensor.isEnabled()) {
        holder.cb_sensor.setEnabled(true);
      }
      if (m_posOfOnlyLegendRecrdEnabled == position) {
        holder.cb_sensor.setEnabled(false);
      }
      return view;
    }

    /**
     * Set the sensor name and port number texts of a legend record.
     *
     * @param position The position of the legend record.
     * @param holder The views of the legend record.
     */
    private void setLegendRecordText(final int position, legendViewHolder holder) {
      // A branch key of -2 marks the camera record.
      if (mMainWin.homeWin.legendList.get(position).m_branchKey == -2) {
        holder.tv_sensorName.setText(mMainWin.getResources().getString(R.string.camera_measurment));
      } else {
        CDataBranch db_branch = CDataManager.getInstance(CLogic.getInstance()).GetDataBranch(mMainWin.homeWin.legendList.get(position).m_branchKey);
        if (db_branch != null) {
          holder.tv_sensorName.setText(db_branch.getSensorName(mMainWin.getResources().getString(R.string.port)));
          String portNumberStr = db_branch.getPortNumber();
          if (portNumberStr != null) {
            holder.tv_portNumber.setText(portNumberStr);
          }
        }

      }
    }

    /**
     * Set a circle in the plot color of the legend record as background of its port number view.
     * The circle diameter depends on the device density.
     * @param record_position The position of the legend record we are setting currently.
     * @param holder : The holder of the legend record view we are currently working on.
     */
    private void setSensorSettingsDrawable(int record_position, legendViewHolder holder) {
      int legendRecord_color = mMainWin.homeWin.legendList.get(record_position).m_plotColor;
      // A color of 0 leaves the current background in place.
      if (legendRecord_color == 0) {
        return;
      }
      ColorDrawable d = new ColorDrawable(legendRecord_color);
      float scaleFactor = getContext().getResources().getDisplayMetrics().density;
      // 40 dp converted to pixels and rounded: at density 1.5 this is 60.5, which becomes 60.
      int dim = (int)((40 * scaleFactor) + 0.5f);
      Bitmap sourceBmp = CMiLabDef.ImageHelper.drawableToBitmap(d, dim, dim);
      int diameter ;
      int proxdv = CMiLabDef.getProximateDensity(mMainWin.getDeviceDensity());
      // Diameter in pixels for each density bucket; any bucket not listed gets 0.
      switch (proxdv) {
      case DisplayMetrics.DENSITY_LOW:
        diameter = 22;
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        diameter = 30;
        break;
      case DisplayMetrics.DENSITY_TV:
      case DisplayMetrics.DENSITY_HIGH:
        diameter = 45;
        break;
      case DisplayMetrics.DENSITY_XHIGH:
        diameter = 59;
        break;
      default:
        diameter = 0;
        break;
      }
      Bitmap circleBitmap = Bitmap.createBitmap(sourceBmp.getWidth(), sourceBmp.getHeight(), Bitmap.Config.ARGB_8888);
      BitmapShader shader = new BitmapShader (sourceBmp,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      Paint paint = new Paint();
      paint.setShader(shader);
      Canvas c = new Canvas(circleBitmap);
      // The circle is centred and filled through the shader with the plot color; the rest of the
      // ARGB_8888 bitmap stays transparent.
      c.drawCircle(sourceBmp.getWidth()/2, sourceBmp.getHeight()/2,  diameter/2, paint);
      holder.tv_portNumber.setBackground(new BitmapDrawable(mMainWin.getResources(), circleBitmap));
    }

    /**
     * Checks whether the text of the item is too long to fit the legend text view,
     * i.e. whether its last line is ellipsized.
     *
     * @param tv: The tv that should be checked whether it is ellipsized
     *
     * @return TRUE if tv is partially displayed, otherwise FALSE
     */
    private static boolean isTextEndElipsized(TextView tv){
      // A null view, or one that has no layout yet, counts as not ellipsized.
      if (null == tv) {
        return false;
      }
      Layout layout = tv.getLayout();
      if (layout != null) {
        int lines = layout.getLineCount();
        if (lines > 0) {
          // Only the last line is checked, since end ellipsizing marks the last visible line.
          int ellipsisCount = layout.getEllipsisCount(lines-1);
          if (ellipsisCount > 0) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Set the m_highlightedItem variable to the index of a legend record
     * @param position The index of the legend record to highlight
     */
    void setHighlightedItem(int position){
      m_highlightedItem = position;
    }
}
