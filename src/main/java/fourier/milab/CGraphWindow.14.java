package fourier.milab;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;
import java.util.HashMap;

public class CGraphWindow extends View implements View.OnTouchListener {

    protected class CursorData {
        int m_PlotIndex;
        int m_SampleIndex;
        float m_CursorXreal, m_CursorYreal; // for this cursor
        Rect m_CursorRect; // real points... for display only!
        int m_CursorColor;

        public CDataBranch m_CursorBranch;

        CursorData() {
            m_CursorColor = Color.BLACK;
            m_CursorRect = new Rect();
            clear();
        }

        void clear() {
            // -1 in every index and coordinate means the cursor is unset.
            m_CursorXreal = -1;
            m_CursorYreal = -1;
            m_PlotIndex = -1;
            m_SampleIndex = -1;
            m_CursorRect.setEmpty();
            m_CursorBranch = null;
        }

        /**
         * The color is not copied, so each cursor keeps its own.
         */
        void copy(CursorData src) {
            m_CursorXreal = src.m_CursorXreal;
            m_CursorYreal = src.m_CursorYreal;
            m_PlotIndex = src.m_PlotIndex;
            m_SampleIndex = src.m_SampleIndex;
            m_CursorBranch = src.m_CursorBranch;

            // Copies the coordinates, so the two cursors do not share one Rect.
            m_CursorRect.set(src.m_CursorRect);
        }

        void setCursorSign(int _Left, int _Top, int _Right, int _Bottom) {
            m_CursorRect.left = _Left;
            m_CursorRect.top = _Top;
            m_CursorRect.right = _Right;
            m_CursorRect.bottom = _Bottom;

        }
    }

    private enum enGestureMode {
        gNone,
        gPanning,
        gZooming,
        gXZooming,
        gYZooming,
        gDraggingCursor
    }

    private enum enGraphType {
        eLineGraph,
        eBarGraph
    }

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

    private enum DisplayConversionFromToEnum {
        eNoConversion, eFromMillisToSeconds, eFromMillisToMinutes, eFromSecondsToMinutes, eFromSecondsToHours,
        eFromMinutes2Hours
    }

    private enum enTouchingArea {
        eNone,
        eLeftScale,
        eRightScale,
        eBottomScale,
        eCenterGraph
    }

    enum EnumScaleType
    {
        e_LeftScale,
        e_RightScale,
        e_BothScales
    }

    private class ScaleGroupsManager
    {
        /**
         * Maps a branch key to its position in mScaleGroups. Groups are only appended or all
         * cleared, so a stored index stays valid until clear().
         */
        private final HashMap<Integer, Integer> mMapBranchKeyToGroupIndex = new HashMap<>();

        private ArrayList<ScaleGroup> mScaleGroups = new ArrayList<>();

        private ScaleGroup mXScaleGroup = new ScaleGroup(true);
        /**
         * -1 means no plot is on the X scale.
         */
        private int mXScaleBranchKey = -1;

        private Integer mFirstDisplayedGroupIndex = null;
        private Integer mSecondDisplayedGroupIndex = null;

        private void clear()
        {
            mScaleGroups.clear();
            mXScaleGroup.init(true);
            mXScaleBranchKey = -1;
            mMapBranchKeyToGroupIndex.clear();
        }

        private void setXScalePlot(CGraphPlot plot)
        {
            // The group is reset each time, so at most one plot is on the X scale. A null plot or
            // a plot index of -1 leaves none.
            mXScaleGroup.init(true);
            if (plot != null && plot.getPlotIndex() != -1)
            {
                mXScaleGroup.addPlot2Group(plot);
                mXScaleBranchKey = plot.dataBranch.getBranchKey();
            }
            else
            {
                mXScaleBranchKey = -1;
            }
        }

        private ArrayList<ScaleGroup> getGroupsArray()
        {
            return mScaleGroups;
        }

        private void setFirstDisplayedGroupIndexByBranchKey(int branchKey) {
            // An unknown branch key leaves the index null, which means no displayed group.
            mFirstDisplayedGroupIndex = mMapBranchKeyToGroupIndex.get(branchKey);
        }

        private void setSecondDisplayedGroupIndexByBranchKey(int branchKey) {
            // An unknown branch key leaves the index null, which means no displayed group.
            mSecondDisplayedGroupIndex = mMapBranchKeyToGroupIndex.get(branchKey);
        }

        private Integer getFirstDisplayedGroupIndex() {
            return mFirstDisplayedGroupIndex;
        }

        private boolean firstDisplayedGroupIndexEquals(int groupIndex)
        {
            // The null check comes first because comparing a null Integer with an int unboxes it
            // and throws.
            return mFirstDisplayedGroupIndex != null && mFirstDisplayedGroupIndex == groupIndex;
        }

        private Integer getSecondsDisplayedGroupIndex() {
            return mSecondDisplayedGroupIndex;
        }

        private boolean secondDisplayedGroupIndexEquals(int groupIndex)
        {
            // The null check comes first because comparing a null Integer with an int unboxes it
            // and throws.
            return mSecondDisplayedGroupIndex != null && mSecondDisplayedGroupIndex == groupIndex;
        }

        private boolean shouldRedrawRestOfGroups()
        {
            for (int i = 0; i < mScaleGroups.size(); i++)
            {
                // Only groups that are neither displayed group are checked, and nothing is checked
                // while either displayed index is null, so the result is then always false.
                if (mFirstDisplayedGroupIndex != null && i != mFirstDisplayedGroupIndex
                        && mSecondDisplayedGroupIndex != null && i != mSecondDisplayedGroupIndex)
                {
                    if (mScaleGroups.get(i).shouldRedrawPlotsInGroup())
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        private ScaleGroup getPlotScaleGroup(int branchKey)
        {
            if (mMapBranchKeyToGroupIndex.containsKey(branchKey))
            {
                return mScaleGroups.get(mMapBranchKeyToGroupIndex.get(branchKey));
            }
            else
            {
                return null;
            }
        }

        private Integer getPlotsScaleGroupIndex(int branchKey)
        {
            return mMapBranchKeyToGroupIndex.get(branchKey);
        }

        private boolean stretchGroupMinMaxScales(int branchKey, float realMinScale, float realMaxScale,
                                                 float displayMinScale, float displayMaxScale)
        {
            ScaleGroup grp = getPlotScaleGroup(branchKey);
            if (grp != null)
            {
                // Real limits are updated before displayed limits, and only the displayed update
                // decides the result. A branch with no group returns false.
                grp.updateGroupPlotsMinMaxScales(realMinScale, realMaxScale);
                return grp.updateGroupDisplayedMinMaxScales(true, displayMinScale, displayMaxScale);
            }
            return false;
        }

        private void applyYZoomingOnGroups(EnumScaleType scaleType)
        {
            switch(scaleType)
            {
                case e_LeftScale:
                    // Needs a plot in the first displayed slot; a null plot here throws.
                    ScaleGroup grpLeft = getPlotScaleGroup(m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpLeft != null)
                    {
                        grpLeft.updateYZoomingDisplayedMinMaxScales();
                    }
                    break;

                case e_RightScale:
                    // Needs a plot in the second displayed slot; a null plot here throws.
                    ScaleGroup grpRight = getPlotScaleGroup(m_SecondDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpRight != null)
                    {
                        grpRight.updateYZoomingDisplayedMinMaxScales();
                    }
                    break;

                case e_BothScales:
                for (int i = 0; i < mScaleGroups.size(); i++)
                {
                        mScaleGroups.get(i).updateYZoomingDisplayedMinMaxScales();
                }
                break;
            }
        }

        private void applyYPanningOnGroups(EnumScaleType scaleType, float yDelta)
        {
            switch(scaleType)
            {
                case e_LeftScale:
                    // Needs a plot in the first displayed slot; a null plot here throws.
                    ScaleGroup grpLeft = getPlotScaleGroup(m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpLeft != null)
                    {
                        grpLeft.updateYPanningDisplayedMinMaxScales(yDelta);
                    }
                    break;

                case e_RightScale:
                    // Needs a plot in the second displayed slot; a null plot here throws.
                    ScaleGroup grpRight = getPlotScaleGroup(m_SecondDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpRight != null)
                    {
                        grpRight.updateYPanningDisplayedMinMaxScales(yDelta);
                    }
                    break;

                case e_BothScales:
                    for (int i = 0; i < mScaleGroups.size(); i++)
                    {
                        mScaleGroups.get(i).updateYPanningDisplayedMinMaxScales(yDelta);
                    }
                    break;
            }
        }

        private void attachPlot2GroupBySensorId(CGraphPlot plot, EnumSensors sensorsToScale, String scaleType, boolean autoScale)
        {
            // A branch already in a group keeps that group, so a repeated attach is a no-op.
            if (mMapBranchKeyToGroupIndex.containsKey(plot.dataBranch.getBranchKey()))
            {
                return;
            }

            // The first group that accepts this sensor and scale type wins, and later matching
            // groups are never tried.
            for (int i = 0; i < mScaleGroups.size(); i++)
            {
                if (mScaleGroups.get(i).plotShouldBeInGroup(sensorsToScale, scaleType))
                {
                    mScaleGroups.get(i).addPlot2Group(plot);
                    mMapBranchKeyToGroupIndex.put(plot.dataBranch.getBranchKey(), i);
                    return;
                }
            }

            ScaleGroup newGrp = new ScaleGroup(sensorsToScale, scaleType, autoScale);
            newGrp.setGroupIndex(mScaleGroups.size());
            newGrp.addPlot2Group(plot);
            // The new group's index is the list size before the add, so mapping first and adding
            // after keeps the map and the list in step; with three groups the new one gets index
            // 3.
            mMapBranchKeyToGroupIndex.put(plot.dataBranch.getBranchKey(), mScaleGroups.size());
            mScaleGroups.add(newGrp);

        }

        private boolean attachPlot2GroupByBranchKey(CGraphPlot plot, int existingBranchKey)
        {
            ScaleGroup grp = getPlotScaleGroup(existingBranchKey);
            if (grp != null)
            {
                grp.addPlot2Group(plot);
                // Uses the index stored in the group, which setGroupIndex gave it when the group
                // was created.
                mMapBranchKeyToGroupIndex.put(plot.dataBranch.getBranchKey(), grp.getGroupIndex());
                return true;
            }
            // The existing branch has no group, so the new plot is left ungrouped.
            return false;
        }

        public boolean fitToScreenSideAxis(int branchKey, boolean onLeftSideAxis, boolean allGroups)
        {
            ScaleGroup grp;
            boolean redraw = false;
            if (!allGroups)
            {
                // The X scale group is checked before the Y groups, so a branch that is the X plot
                // is fitted on its X scale.
                if (mXScaleBranchKey == branchKey)
                {
                    grp = mXScaleGroup;
                }
                else
                {
                    grp = getPlotScaleGroup(branchKey);
                }
                if (grp != null)
                {
                    redraw = grp.fitToScreenSideAxis(onLeftSideAxis);
                }
            }
            // fit all
            else
            {
                if (mXScaleBranchKey != -1)
                {
                    mXScaleGroup.fitToScreenSideAxis(onLeftSideAxis);
                }
                for (ScaleGroup grpItr : this.mScaleGroups)
                {
                    if (grpItr != null)
                    {
                        // The compound assignment does not short-circuit, so every group is fitted
                        // even after one already asked for a redraw.
                        redraw |= grpItr.fitToScreenSideAxis(onLeftSideAxis);
                    }
                }
            }
            return redraw;
        }
    }

    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);  // the plots that appear in the left and right sides. Can be null
    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null, -1);

}
