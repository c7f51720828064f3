package fourier.milab;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import java.util.HashMap;

/*       all pixels  relevant */
/*   |               |        | */
/*   |               |        | */
/*   |               |        | */
/*   +-------------- +--------+ */
/*   0         mLeftMargin  right margin  */

/*                        m_LeftMargin         m_LeftMargin + internalrectwidth   */

/*                       as you can see the most right pixel is:   mLeftMargin  + internalrectwidth   table size = mLeftMargin  + internalrectwidth  + 1 */

public class CGraphWindow   extends View    implements View.OnTouchListener
{
    /**
     * This flag is static, so it is shared by every graph window. While it is true, scrolling and
     * double-tap fitting are skipped.
     */
    public static boolean sMultiLogIsRunningFetching = false;

    private class MinMaxSamplesVals
    {
        private float mMinScaleVal;
        private float mMaxScaleVal;

        MinMaxSamplesVals(float minSampleVal, float maxSampleVal)
        {
            mMinScaleVal = minSampleVal;
            mMaxScaleVal = maxSampleVal;
        }

        public float getMinSampleVal()
        {
            return mMinScaleVal;
        }

        public void setMinScaleVal(float minSampleVal)
        {
            this.mMinScaleVal = minSampleVal;
        }

        public float getMaxSampleVal()
        {
            return mMaxScaleVal;
        }

        public void setMaxScaleVal(float maxScaleVal)
        {
            this.mMaxScaleVal = maxScaleVal;
        }
    }

    public static class PlotAndIndex
    {
        private int mIndex = -1;
        private CGraphPlot mPlot = null;

        public CGraphPlot getPlot()
        {
            return mPlot;
        }

        public int getPlotIndex()
        {
            return mIndex;
        }

        public PlotAndIndex(CGraphPlot temp, int iIndex)
        {
            setPlotAndIndex(temp, iIndex);
        }

        public void clear()
        {
            mPlot = null;
            mIndex = -1;
        }

        public void setPlotAndIndex(CGraphPlot temp, int iIndex)
        {
            mPlot = temp;
            mIndex = iIndex;
        }

        /**
         * Existence depends only on the index, not on the plot reference. A (null, -1) pair and a
         * cleared pair both report false.
         */
        public boolean isPlotExists()
        {
            return mIndex > -1;
        }
    }

    enum e_gestureState
    {
        e_nothing,
        e_panning,
        e_xPanning,
        e_yPanning,
        e_zooming,
        e_xZooming,
        e_yZooming
    }

    enum EnumScaleType
    {
        e_LeftScale,
        e_RightScale,
        e_BothScales;    // both right and left scale should be zoomed on click and drag and pinch gesture
    }

    ;

    private EnumScaleType m_eManipulatedScale;//indicates on which scale zooming or panning is operated


    protected enum enUpdateType
    {
        kUpdateFromScratch,
        kUpdateLines,
        kUpdateCursors,
        kUpdateZoomRect,
        kUpdateXScale,
        kUpdateYScale,
        kUpdateYRightScale,
        kUpdateCopyOffscreen,
        kUpdateMoveAnnotations,
        kUpdateAddPredictPlot,
        kUpdateCurveFit,
        kPanning,
        kPanningEnded,
        kXScalePanning,
        kxScalePanningEnded,
        kYScalePanning,
        kYScalePanningEnded,
        kXScaleZooming,
        kXScaleZoomingEnded,
        kYScaleZooming,
        kYScaleZoomingEnded,
        kZooming,
        kGraphZoomEnded,
        kFitAxesToScreen,
        kNothing
    }

    ;


    enum enDragCursorType
    {
        kDragCursorNone(0),
        kDrag1stCursor(1),
        kDrag2ndCursor(2);

        private static final HashMap<Integer, enDragCursorType> map_cursorValToEnum = new HashMap<Integer, enDragCursorType>();

        static
        {
            for (enDragCursorType dragCursorType : enDragCursorType.values())
            {
                map_cursorValToEnum.put(dragCursorType.getVal(), dragCursorType);
            }
        }

        private final int mCursorVal;

        enDragCursorType(int iCursorVal)
        {
            mCursorVal = iCursorVal;
        }

        public int getVal()
        {
            return mCursorVal;
        }

        /**
         * Unknown values map to kDragCursorNone, never to null.
         */
        public static enDragCursorType toEnum(int iCursorVal)
        {
            enDragCursorType dragCursorType = map_cursorValToEnum.get(iCursorVal);
            if (dragCursorType == null)
                dragCursorType = kDragCursorNone;

            return dragCursorType;
        }

    }

    private enum enGestureMode
    {
        gNone,
        gPanning,
        gZooming,
        gXZooming,
        gYZooming,
        gDraggingCursor
    }

    /**
     * Hiding forces the dots style and checks the dots button without changing
     * m_LastChosenGraphPlotStyle. Showing restores that remembered style directly.
     */
    protected void updateGraphDrawerVisibility(boolean bMakeVisible)
    {
        if (bMakeVisible)
        {
            m_GraphPlotStyle = m_LastChosenGraphPlotStyle;
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_line).setVisibility(View.VISIBLE);
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_dotted_line).setVisibility(View.VISIBLE);
        } else
        {
            setGraphPlotStyle(EnumPlotStyle.eDots, false);
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_line).setVisibility(View.GONE);
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_dotted_line).setVisibility(View.GONE);
            ((RadioButton) m_mainWindow.getGraphDrawer().findViewById(R.id.button_dots)).setChecked(true);
        }
    }

    private float mScaleFactor = 1.f;
    private float mLastScaleFactor = 1.f;

    private EnumPlotStyle m_GraphPlotStyle;

    /**
     * The chained assignment starts both the current and the last chosen style as eLine.
     */
    private EnumPlotStyle m_LastChosenGraphPlotStyle = m_GraphPlotStyle = EnumPlotStyle.eLine;

    enGestureMode gestureMode = enGestureMode.gNone;

    private int mInternalRectWidth;
    private int mInternalRectHeight;

    int scrollDistanceX_total;
    int scrollDistanceY_total;
    int lastscrollDistanceX_total;
    int lastscrollDistanceY_total;

    enGraphType graphType;

    float focusX;
    float focusY;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
            implements GestureDetector.OnGestureListener
    {
        boolean justDoubleTapped = false;

        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            // Drag-and-drop mode is entered before the main window is told about the long click.
            enterDragNDropMode();
            m_mainWindow.onGraphLongClicked();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {

            // Scrolling is ignored while a multi-log fetch runs, when no visible plot exists, or
            // when either event has more than one pointer. Two-finger moves are left to the scale
            // listener.
            if (sMultiLogIsRunningFetching || !isVisibleGraphPlotExists() || e1.getPointerCount() != 1 || e2.getPointerCount() != 1)
            {
                return false;
            }

            // Only an idle mode turns into panning. A cursor drag keeps its mode, and a zoom mode
            // runs neither branch but still returns true.
            if (gestureMode == enGestureMode.gNone)
                gestureMode = enGestureMode.gPanning;

            if (gestureMode == enGestureMode.gDraggingCursor)
            {
                OnMyPenMove(e2.getX(), e2.getY());
            } else
            {
                if (gestureMode == enGestureMode.gPanning)
                {
                    if (graphType == enGraphType.eBarGraph)
                    {
                        // The previous total is kept before accumulating, so Update sees both the
                        // old and the new totals of this step.
                        lastscrollDistanceX_total = scrollDistanceX_total;
                        scrollDistanceX_total += distanceX; // applies to bar graph X scale!
                        Update(enUpdateType.kPanning);
                    } else
                    {
                        // Touch regions are checked in this order. Left of m_LeftMargin is the
                        // left Y scale. Right of m_LeftMargin + mInternalRectWidth is the right Y
                        // scale. Above mInternalRectHeight is the plot area, which pans both axes.
                        // Anything else is the X scale below the plot.
                        if (e2.getX() < m_LeftMargin)
                        {
                            lastscrollDistanceY_total = scrollDistanceY_total;
                            scrollDistanceY_total += distanceY; // applies to extremes line graph Y scale!
                            m_eManipulatedScale = EnumScaleType.e_LeftScale;
                            Update(enUpdateType.kYScalePanning);
                        } else if (e2.getX() > (m_LeftMargin + mInternalRectWidth))
                        {
                            // The right scale can only be panned when a second plot is displayed.
                            // Otherwise the scroll is reported as not handled.
                            if (m_SecondDisplayedPlotAndIndex.isPlotExists())
                            {
                                lastscrollDistanceY_total = scrollDistanceY_total;
                                scrollDistanceY_total += distanceY; // applies to extremes line graph Y scale!
                                m_eManipulatedScale = EnumScaleType.e_RightScale;
                                Update(enUpdateType.kYScalePanning);
                            } else
                            {
                                return false;
                            }
                        } else if (e2.getY() < mInternalRectHeight)
                        {
                            lastscrollDistanceX_total = scrollDistanceX_total;
                            // The totals are ints, so "+= distance" truncates the fractional part
                            // on each event. For example, 10 + 2.7 stores 12, so slow drags that
                            // move less than a pixel per event lose that motion.
                            scrollDistanceX_total += distanceX; // applies to extremes line graph X scale !!!
                            lastscrollDistanceY_total = scrollDistanceY_total;
                            scrollDistanceY_total += distanceY; // applies to extremes line graph Y scale !!!
                            Update(enUpdateType.kPanning);
                        } else
                        {
                            lastscrollDistanceX_total = scrollDistanceX_total;
                            scrollDistanceX_total += distanceX; // applies to extremes line graph X scale !!!
                            Update(enUpdateType.kXScalePanning);
                        }
                    }
                }
            }

            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            float fMotionX = event.getX();
            float fMotionY = event.getY();

            int iAction = event.getAction();

            boolean bCansel = false;
            // don't close the floating drawer if the touch falls inside its area near the right margin
            if (iAction == MotionEvent.ACTION_DOWN)
            {
                // bCansel can only become true for ACTION_DOWN, so the drawer is closed only by a
                // down event outside that area.
                if (fMotionX > (getRightMargin() - 185) && fMotionX < getRightMargin())
                {
                    if (fMotionY < (m_mainWindow.getGraphDrawer().getLayoutParams().height - 46))
                    {
                        bCansel = true;
                    }
                }
            }
            if (iAction == MotionEvent.ACTION_DOWN && bCansel == false)
            {
                m_mainWindow.setGraphDrawerState(false, true);
            }

            // A double tap sets justDoubleTapped. The next confirmed single tap is swallowed and
            // clears the flag.
            if (! justDoubleTapped) {
                if (m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE) {
                    // if graph view is visible, ignore touch
                } else if (event.getX() < m_LeftMargin) {
                    int textWidth = 0;
                    CDataBranch tempBranch = GetFirstDisplayedBranch();
                    if (tempBranch != null) {
                        if (tempBranch.getBranchName() != null)
                            textWidth = CMiLabDef.StringWidth(paint, tempBranch.getBranchName());
                    }
                    // textWidth stays 0 when the branch or its name is null, so this branch is
                    // never dereferenced as null here. The name is shown only when it is wider
                    // than the plot area height.
                    if (textWidth > mInternalRectHeight) {

                        Toast toast = Toast.makeText(m_mainWindow, tempBranch.getBranchName(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP|Gravity.LEFT, (int)event.getRawX(),(int)event.getRawY());
                        toast.show();
                    }
                } else if (event.getX() > (getWidth() - m_RightMargin)) {
                    int textWidth = 0;
                    CDataBranch tempBranch = GetSecondDisplayedBranch();
                    if (tempBranch != null) {
                        if (tempBranch.getBranchName() != null)
                            textWidth = CMiLabDef.StringWidth(paint, tempBranch.getBranchName());
                    }

                    if (textWidth > mInternalRectHeight) {
                        Toast toast = Toast.makeText(m_mainWindow, tempBranch.getBranchName(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP|Gravity.LEFT, (int)event.getRawX(),(int)event.getRawY());
                        toast.show();
                    }
                } else {
                    m_rawX = (int) event.getRawX();
                    m_rawY = (int)event.getRawY();
                    // ClickSelf gets x relative to the plot area's left edge, with y unchanged.
                    // The raw screen position is stored first.
                    ClickSelf(event.getX() - m_LeftMargin, event.getY());
                }
            } else {
                justDoubleTapped = false;
            }


            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            justDoubleTapped = true;

            if (sMultiLogIsRunningFetching)
                return super.onDoubleTap(event);

            // Bar graphs do not fit to screen on double tap. The flag above is still set, so the
            // following single tap is swallowed.
            if (graphType != enGraphType.eBarGraph)
            {
                if (event.getY() > mInternalRectHeight)
                    fitToScreenXAxis(true);
                else if (event.getX() < m_LeftMargin)
                {
                    CGraphPlot graphPlot = getFirstDisplayedPlot();

                    if (graphPlot == null)
                        return super.onDoubleTap(event);

                    CDataBranch dataBranch = graphPlot.dataBranch;

                    if (dataBranch == null)
                        return super.onDoubleTap(event);

                    mScalesManager.fitToScreenSideAxis(dataBranch.getBranchKey(), true, false);
                } else if (event.getX() > (m_LeftMargin + mInternalRectWidth))
                {

                    CGraphPlot graphPlot = getFirstDisplayedPlot();

                    if (graphPlot == null)
                        return super.onDoubleTap(event);

                    CDataBranch dataBranch = graphPlot.dataBranch;

                    if (dataBranch == null)
                        return super.onDoubleTap(event);

                    mScalesManager.fitToScreenSideAxis(dataBranch.getBranchKey(), true, false);
                } else
                {
                    mScalesManager.fitToScreenSideAxis(-1, false, true);
                    fitToScreenXAxis(false);
                    Update(enUpdateType.kFitAxesToScreen);
                }
            }
            return super.onDoubleTap(event);
        }

        /**
         * The redraw happens only when updateXscaleWithMinMax reports true and bCheckLsc is set.
         */
        void fitToScreenXAxis(boolean bCheckLsc)
        {
            if (updateXscaleWithMinMax(sMultiLogIsRunningFetching))
                if (bCheckLsc)
                    Update(enUpdateType.kFitAxesToScreen);
        }
    }


    CMainWindow m_mainWindow = null;

    private Paint paint = new Paint();

    private enum enGraphType
    {
        eLineGraph,
        eBarGraph
    }


    private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();

    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null, -1);

    private int m_rawX, m_rawY;

    private short  m_LeftMargin;
    private short  m_RightMargin;

    /**
     * The result truncates toward zero, so 250 / 100 gives 2. An iPixWidth of 0 makes a float
     * division by zero, and the int cast then yields Integer.MAX_VALUE, or 0 for 0/0.
     */
    int CalcNumTicks(float fMajor, float fMax, int iPixWidth)
    {
        return (int) ((fMax - fMajor) / iPixWidth);
    }

    private class BarRectsIndex
    {
        RectF mBarRect;
        int mSampleIndex;
        float mSampleValue;

        public BarRectsIndex(int iIndex, float fSampleValue, float left, float top, float right, float bottom)
        {
            mSampleIndex = iIndex;
            mSampleValue = fSampleValue;
            mBarRect = new RectF(left, top, right, bottom);
        }

        RectF getRect()
        {
            return mBarRect;

        }

        int getSampleIndex()
        {
            return mSampleIndex;
        }

        float getSampleValue()
        {
            return mSampleValue;
        }

        boolean isPointInRect(float fX, float fY)
        {
            return mBarRect.contains(fX, fY);
        }
    }


    /**
     * Equal inputs give 0.
     */
    float getAbsoluteDiff(float fFirstNum, float fSecNum)
    {
        if (fFirstNum < fSecNum)
            return (fSecNum - fFirstNum);
        else
            return (fFirstNum - fSecNum);
    }

    private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            if (graphType == enGraphType.eBarGraph)
            {
                gestureMode = enGestureMode.gZooming;
            } else
            {
                // These regions match those in onScroll. Unlike panning, the right scale is chosen
                // here whether or not a second plot exists. X-only zooming leaves
                // m_eManipulatedScale unchanged.
                if (focusX < m_LeftMargin)
                {
                    gestureMode = enGestureMode.gYZooming;
                    m_eManipulatedScale = EnumScaleType.e_LeftScale;
                } else if (focusX > (m_LeftMargin + mInternalRectWidth))
                {
                    gestureMode = enGestureMode.gYZooming;
                    m_eManipulatedScale = EnumScaleType.e_RightScale;
                } else if (focusY < mInternalRectHeight)
                {
                    gestureMode = enGestureMode.gZooming;
                    m_eManipulatedScale = EnumScaleType.e_BothScales;
                } else
                {
                    gestureMode = enGestureMode.gXZooming;
                }
            }

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // The end update is chosen from drawMode, the last update type, not from gestureMode.
            // A bar graph that was not in an X or Y scale zoom gets no end update.
            if (drawMode == enUpdateType.kXScaleZooming)
                Update(enUpdateType.kXScaleZoomingEnded);
            else if (drawMode == enUpdateType.kYScaleZooming)
                Update(enUpdateType.kYScaleZoomingEnded);
            else if (graphType != enGraphType.eBarGraph)
                Update(enUpdateType.kGraphZoomEnded);
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Bar graphs still get gZooming in onScaleBegin, but no zoom update is sent for them.
            if (graphType == enGraphType.eBarGraph || !isVisibleGraphPlotExists())
                return true;

            // The factor is cumulative over the gesture and clamped to [0.1, 15]. For example, 14
            // × 1.2 = 16.8 is stored as 15. mLastScaleFactor keeps the value from before this
            // event.
            mLastScaleFactor = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 15.0f));

            if (gestureMode == enGestureMode.gZooming)
                Update(enUpdateType.kZooming);
            else if (gestureMode == enGestureMode.gXZooming)
                Update(enUpdateType.kXScaleZooming);
            else if (gestureMode == enGestureMode.gYZooming)
                Update(enUpdateType.kYScaleZooming);

            return true;
        }

    }

    /**
     * Returns 1 to 4 digits, and either a small scale step or a small fAvg asks for more. For
     * example, fDeltaScale 0.05, fDeltaVal 20, fPixWidth 100 give fAvg = 80 × 0.05 = 4, which
     * returns 2.
     */
    private int calcFractionDigitsNum(float fDeltaScale, float fDeltaVal, float fPixWidth)
    {
        float fAvg = (fPixWidth - fDeltaVal) * fDeltaScale;

        if (fDeltaScale < 0.001 || fAvg < 0.01)
            return 4;
        else if (fDeltaScale < 0.01 || fAvg < 0.1)
            return 3;
        else if (fDeltaScale < 0.1 || fAvg < 1.)
            return 2;
        else
            return 1;
    }

}
