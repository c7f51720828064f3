package fourier.milab;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import fourier.milab.graphutils.GraphUtils;
import java.util.Locale;

public class CGraphWindow extends View implements View.OnTouchListener {

    private enum enGraphType
    {
        eLineGraph,eBarGraph;
    }
    private static final int lighterBlue = Color.rgb(205, 228, 235);
	private static int scaleDefaultColor = 0;


	private int m_left;
	private String m_xScaleHeaderStr;
	private int m_xHeaderLen;
	private Bitmap m_leftScaleBitmap;
    private Bitmap m_ScaleXValuesBitmap;
    private Bitmap m_ScaleXTitleBitmap;
    private Bitmap m_rightScaleBitmap;


    private int mInternalRectHeight;
    private int mInternalRectWidth;


    private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
	protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
	private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);
	private PlotAndIndex m_DummyPlotAndIndex = new PlotAndIndex(null, -1);

	enGraphType graphType;
    CMainWindow m_mainWindow = null;


    private Paint paint = new Paint();
	private Rect mInternalRect = new Rect();
    int veryLightGray = Color.rgb( 212, 212, 212 );
    private Canvas m_graphHorizontalAxesCanvas = new Canvas();
    private Canvas m_leftScaleCanvas = new Canvas();
    private Canvas m_rightScaleCanvas = new Canvas();
    private Canvas m_ScaleXValuesCanvas = new Canvas();
	private Canvas m_ScaleXTitleCanvas = new Canvas();
    private Bitmap m_graphVerticalAxesBitmap = null;
    private Bitmap m_graphHorizontalAxesBitmap = null;
    private boolean m_ShouldDrawHorizontalLines = true;
	private static final Rect strTextBoundsRect = new Rect();
	private int m_scaleXMinBar = 0;



	private short m_LeftMargin,m_RightMargin;

	/**
	 * Draws one Y scale into its bitmap. It returns false without drawing when the scale width
	 * differs from the stored margin. The margin is then updated (for the right scale the graph
	 * drawer is also shifted), so the caller must lay out again and call once more.
	 */
	private boolean drawYScale( boolean isLeftScaleB, int plotIndex ) {
		CDataBranch branch;

        // the plotIndex can be -1 if there is no valid plot to draw according to the branch

        CGraphPlot plot;
		short decimal;
		float scaleMin;
        float scaleMax;
		int width = 0;

		Rect rect;
		int color = scaleDefaultColor;

        if (plotIndex >= 0) {            // there is a plot to draw on this scale
        	
            plot = getSensorPlot(plotIndex);
			branch = plot.dataBranch;
        	
        	int scaleGroupFatherKey;
        	// A branch key of -1 uses the scale group of its father sync branch.
        	if(branch.getBranchKey()==-1)
        		scaleGroupFatherKey = branch.getFatherSyncBranchKey();
        	else
        		scaleGroupFatherKey = branch.getBranchKey();



        	ScaleGroup    sig            = mScalesManager.getPlotScaleGroup(scaleGroupFatherKey);
        	decimal = plot.plotData.DecimalPlaces;
            scaleMin = sig.getDisplayedMinScale();
			scaleMax = sig.getDisplayedMaxScale();
			color = plot.plotData.PlotColor;
        }
        else {
        	// With no plot the right scale is dropped. A nonzero right margin is handed back to
        	// the graph drawer, and the call returns false once so layout is redone.
        	if (!isLeftScaleB) {
        		if (m_RightMargin!=0) {
        			m_mainWindow.moveGraphDrawerXDelta(m_RightMargin);
        			m_RightMargin     = 0;
        			return false;
        		}
        		return true;
        	}

			// The left scale is still drawn, using the X-axis plot's decimal places over a default
			// 0 to 10 range.
			branch = m_DummyPlotAndIndex.getPlot().dataBranch;

            plot = null;
            decimal = m_XaxisPlotAndIndex.getPlot().plotData.DecimalPlaces;


			// default range in case there is no plot.
			scaleMin = 0;
            scaleMax = 10;
        }



        paint = CMiLabDef.WinSetForeColor(paint, color, 2, Paint.Style.FILL);

		int fontHeight = CMiLabDef.getFontHeight(paint);

		int titleScaleHeaderHeight = getTitleScaleHeaderHeight();
        int scaleXTotalHeight      = getScaleXTotalHeight();

		// calculate how many long ticks


		int numTicks = CalcNumTicks(mInternalRect.top, mInternalRect.bottom, fontHeight);


		float logScaleRange;
        if (scaleMax == scaleMin)
            logScaleRange = (float) Math.log10(scaleMax);
        else
        logScaleRange = (float) Math.log10(scaleMax - scaleMin);

        // A fractional part of the log above 0.5 starts the gap one decade higher.
        int xIs5or10 = (logScaleRange % 1.0F) > 0.5 ? 1 : 0;

        float tickGap = logScaleRange;
        // This starts at half the target gap because the loop doubles before its first test. For
        // 0..37: log10(37)=1.57, so xIs5or10=1 and the gap starts at 10/2 = 5. The loop makes it
        // 10, giving ticks 0..30.
        tickGap = (float) Math.pow(10.0, (int) ( Math.floor(tickGap) + xIs5or10 ) - 1 ) / 2;
        float firstTickScale;
        float lastTickScale;

        // Keeps doubling the gap until the intervals between the rounded ends fit in numTicks.
        do {
            tickGap *= 2;

			// The int cast truncates toward zero, so with a positive minimum the first tick can
			// lie below the range. Tick drawing skips points outside mInternalRect.
			firstTickScale = scaleMin == 0 ? 0 : (int) (scaleMin / tickGap) * tickGap;
            lastTickScale = scaleMax == 0 ? 0 : (int) (scaleMax / tickGap) * tickGap;
        } while( ((lastTickScale - firstTickScale) / tickGap ) > numTicks );

        int decimalPlaces = decimal;
        // Adds decimals until one unit of the last digit is no larger than the gap, up to 6
        // places. A gap of 0.02 with 0 decimals gives 2.
        while (( tickGap < Math.pow(10, -decimalPlaces)) && (decimalPlaces <= 5))
        	decimalPlaces ++;
        
        width = widthOfLongestWord(firstTickScale, lastTickScale, tickGap, decimalPlaces, plot!=null? plot.plotData.Scientific : false)+ titleScaleHeaderHeight;
        
        // The left scale gets 6 px padding and the right 12 px. Both are at least
        // calcMinScaleWidth plus the title band.
        if (isLeftScaleB) {
        	width  += 6;
        	width   = Math.max(calcMinScaleWidth()+ titleScaleHeaderHeight, width);
            rect    = new Rect(0, 0, width, getHeight()-scaleXTotalHeight);
            

        	// The width is kept as a short. A changed width returns before drawing, so the next
        	// pass lays out with the new margin.
        	if (m_LeftMargin != (short)width) {
        		m_LeftMargin = (short)width;
        		return false;
        	}

            // Grid lines are redrawn only on the left pass. The flag is cleared at the end so the
            // right pass leaves the grid alone, and drawYShortTicks uses it to choose the canvas.
            m_ShouldDrawHorizontalLines = true;
            // 0 clears to transparent; -1 fills opaque white.
            m_graphHorizontalAxesBitmap.eraseColor(0);
            m_leftScaleBitmap.eraseColor(-1);

            RectF between = new RectF(rect);
            between.left += titleScaleHeaderHeight;
			m_leftScaleCanvas.drawRect(between, paint);
        } else {
        	width += 12;
        	width  = Math.max(calcMinScaleWidth()+ titleScaleHeaderHeight, width);

            rect   = new Rect(0, 0, width, getHeight()-scaleXTotalHeight);
            if (m_RightMargin!=(short)width) {
            	// Delta is positive when the scale shrinks, giving that room back to the graph
            	// drawer.
            	int delta = m_RightMargin-width; 
                m_mainWindow.moveGraphDrawerXDelta(delta);
            	m_RightMargin = (short)width;
            	return false;
            }
            m_rightScaleBitmap.eraseColor(-1);
            RectF between = new RectF(rect);
            between.right -= titleScaleHeaderHeight;
            m_rightScaleCanvas.drawRect(between, paint);
        }

        String scaleLabel = branch.getBranchLabelText(m_mainWindow.getString(R.string.infinity), m_mainWindow.getResources().getString(R.string.port), graphType==enGraphType.eBarGraph);
        drawYAxisLabel(isLeftScaleB, scaleLabel, width ,  titleScaleHeaderHeight , rect);
        
       
        
        
        // fill scale area
        if (isLeftScaleB) {
        	// Fills the corner where the Y scale meets the X scale: the upper triangle in the plot
        	// colour, the lower one in the X-axis plot colour.
        	drawLeftScaleUpperTriangle   (color,width,  titleScaleHeaderHeight ,  scaleXTotalHeight );
        	drawLeftScaleLowerTriangle   (width,  titleScaleHeaderHeight ,  scaleXTotalHeight);

        }
        else {
        	drawRightScaleUpperTriangle(color,width,  titleScaleHeaderHeight ,  scaleXTotalHeight);
        	drawRightScaleLowerTriangle(width,  titleScaleHeaderHeight ,  scaleXTotalHeight);

        }
     

        
        drawYLongTicks(isLeftScaleB, scaleMin, scaleMax, firstTickScale, tickGap, plotIndex, plot, (short)decimalPlaces,rect);

        drawYShortTicks(scaleMin, scaleMax,firstTickScale,tickGap, rect);

        m_ShouldDrawHorizontalLines = false;

		return true;
	}

	/**
	 * Draws the label along an upward vertical path, so it reads bottom to top inside the title
	 * band. -16777216 is opaque black.
	 */
	private void drawYAxisLabel(boolean isLeftScaleB,String scaleLabel,int width, int  titleScaleHeaderHeight ,  Rect rect)
	{
		 if (scaleLabel.length()>0) {
			int startingY = 0;
			int labelX,scaleX;
			paint = CMiLabDef.WinSetForeColor(paint, -16777216, 2, Paint.Style.FILL);

			Rect bounds = new Rect();
			paint.getTextBounds(scaleLabel, 0, scaleLabel.length(), bounds);



			Path path = new Path();
			labelX = (titleScaleHeaderHeight / 2) + bounds.height() / 4;
			if (isLeftScaleB) {
				// A label taller than the plot area starts at the bottom edge, except for the "iw"
				// language, where it is moved so it ends 14 px below the top. A shorter label is
				// centred on the scale height with a 14 px offset.
				if(CMiLabDef.StringWidth(paint, scaleLabel) > mInternalRectHeight)
				{
					if (Locale.getDefault().getLanguage().compareToIgnoreCase("iw") == 0)
						startingY = getHeight() - 14 - CMiLabDef.StringWidth(paint, scaleLabel);

				}
				else
				{
					startingY = (rect.height() / 2) - bounds.width() / 2 + 14;
				}
				scaleX = labelX;
				path.moveTo(scaleX, getHeight() - startingY);
				path.lineTo(scaleX, 0);
				m_leftScaleCanvas.drawTextOnPath(scaleLabel, path, 0, 0, paint);
			} else {

				if(CMiLabDef.StringWidth(paint, scaleLabel) > mInternalRectHeight)
				{
					if (Locale.getDefault().getLanguage().compareToIgnoreCase("iw") == 0)
						startingY = getHeight() - 14 - CMiLabDef.StringWidth(paint, scaleLabel);

				}
				else
				{
					startingY = (rect.height() / 2) - bounds.width() / 2 + 14;
				}
				// On the right scale the title band is the rightmost strip.
				scaleX = labelX + width - titleScaleHeaderHeight;
				path.moveTo(scaleX, getHeight() - startingY);
				path.lineTo(scaleX, 0);

				m_rightScaleCanvas.drawTextOnPath(scaleLabel, path, 0, 0, paint);
			}


		}

	}

	/**
	 * Screen y grows downward, so stepping tick values upward moves y toward the top, and the loop
	 * ends once y passes it. Ticks below the bottom are skipped but still advance. On a log scale
	 * the label shows log10 of the tick value.
	 */
	private void drawYLongTicks(boolean isLeftScaleB,float minVal, float maxVal,float firstTickScale, float tickGap, int plotIndex, CGraphPlot plot, short decimalPlaces, Rect rect)
	{
		double scaleYval = firstTickScale;
		short y = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
		while (y>=mInternalRect.top) {
			if (y<=mInternalRect.bottom) {
				if (plotIndex>=0)
					drawYLongTick(y,plot.plotData.LogScale ? log_func(scaleYval) : scaleYval,isLeftScaleB,decimalPlaces,rect);
				else
					drawYLongTick(y,m_XaxisPlotAndIndex.getPlot().plotData.LogScale ? log_func(scaleYval) : scaleYval,isLeftScaleB,decimalPlaces,rect);
				if (m_ShouldDrawHorizontalLines) {
					paint.setColor(lighterBlue);
					paint.setStrokeWidth(1.0f);
                    m_graphHorizontalAxesCanvas.drawLine(0, y, mInternalRect.right, y, paint);
                    }
			}
            scaleYval += tickGap;
			y = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
        }
    }

	private void drawYShortTicks(float minVal, float maxVal,float firstTickScale, float tickGap,  Rect rect)
	{
		double scaleYval = firstTickScale;
		short y = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
		// Places the first short tick halfway between the first long tick and the next.
		short yshort = (short) (y - Math.max(1,(short) (y - (short) GraphUtils.RealYToPtY(firstTickScale + tickGap, mInternalRect, minVal, maxVal))) / 2);

		paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE ,1 , Paint.Style.FILL);
		while (yshort>=mInternalRect.top) {
			if (yshort<=mInternalRect.bottom) {
				if (m_ShouldDrawHorizontalLines)
				{
					// Draws a 2 px tick on the inner edge of the scale.
					m_leftScaleCanvas.drawLine(rect.right, yshort, rect.right - 2, yshort, paint);

					paint.setColor(veryLightGray);
					m_graphHorizontalAxesCanvas.drawLine(0, yshort, mInternalRect.right, yshort, paint);
				}
				else
					m_rightScaleCanvas.drawLine(rect.left, yshort, rect.left + 2, yshort, paint);
			}
			scaleYval += tickGap;
			yshort = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
		}
    }

	private void drawLeftScaleUpperTriangle(int color, int width, int titleScaleHeaderHeight, int scaleXTotalHeight) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		Path path = new Path();
		path.moveTo(titleScaleHeaderHeight, getHeight() - scaleXTotalHeight);
		path.lineTo(width, getHeight() - scaleXTotalHeight);
		path.lineTo(titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.close();
		m_leftScaleCanvas.drawPath(path, paint);
	}



	private void drawRightScaleUpperTriangle(int color,int width,  int titleScaleHeaderHeight ,  int scaleXTotalHeight)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		Path path = new Path();
		path.moveTo(0, getHeight() - scaleXTotalHeight);
		path.lineTo(width - titleScaleHeaderHeight, getHeight() - scaleXTotalHeight);
		path.lineTo(width - titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.close();
		m_rightScaleCanvas.drawPath(path, paint);


	}


	private void drawLeftScaleLowerTriangle(int width,  int titleScaleHeaderHeight ,  int scaleXTotalHeight)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(m_XaxisPlotAndIndex.isPlotExists() ? m_XaxisPlotAndIndex.getPlot().plotData.PlotColor : scaleDefaultColor);
		Path path = new Path();
		path.moveTo(titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.lineTo(width, getHeight() - titleScaleHeaderHeight);
		path.lineTo(width, getHeight() - scaleXTotalHeight);
		path.close();
		m_leftScaleCanvas.drawPath(path, paint);


	}


	private void drawRightScaleLowerTriangle( int width,  int titleScaleHeaderHeight ,  int scaleXTotalHeight)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(m_XaxisPlotAndIndex.isPlotExists() ? m_XaxisPlotAndIndex.getPlot().plotData.PlotColor : scaleDefaultColor);
		Path path = new Path();
		path.moveTo(0, getHeight() - scaleXTotalHeight);
		path.lineTo(0, getHeight() - titleScaleHeaderHeight);
		path.lineTo(width - titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.close();
		m_rightScaleCanvas.drawPath(path, paint);

	}

	private int widthOfLongestWord( float firstTickScale, float lastTickScale, float tickGap, int decimals, boolean scientific)
	{
		double i = firstTickScale;
		String txt;
		int    res = 0;
		int    ycoord;

		while (i<=lastTickScale) {
			// Snaps float residue near zero to exactly 0 so the label prints as 0.
			if (Math.abs(i)<0.000001f) i = 0;
			// The mapping uses firstTick..lastTick as its range. Each fitting label's width plus 6
			// px padding is compared.
			ycoord = (short)GraphUtils.RealYToPtY(i, mInternalRect, firstTickScale, lastTickScale);
			if ((ycoord>=mInternalRect.top) && (ycoord<mInternalRect.bottom+1))
			{
				txt    = CMiLabDef.Double2String_simple(i,decimals);
				paint.getTextBounds(txt, 0, txt.length(), strTextBoundsRect);
				res    = Math.max(res,strTextBoundsRect.width()+6);
			}
			i += tickGap;
		}
		return res;
	}



	double log_func(double a)
	{
		return Math.log10(a);
	}


    /**
     * Draws the bar-graph X scale: 1-based bar numbers every 60 px starting 35 px right of m_left,
     * between "<<" and ">>". With left set it starts at m_scaleXMinBar, otherwise at the first
     * displayed plot's draw index.
     */
    public void drawXScaleBar(int numberOfBars,boolean left,boolean paintNumbers) {
        if (!isVisibleGraphPlotExists())
        {
            paint = CMiLabDef.WinSetForeColor(paint, scaleDefaultColor, 2, Paint.Style.FILL);
            m_ScaleXValuesCanvas.drawRect(0, 0, mInternalRect.width(), CMiLabDef.getFontHeight(paint) + 9 + 1, paint);
            return;
        }

        // The background is repainted only when numbers are painted or when scrolling left.
        if (paintNumbers || left)
        {
            m_ScaleXValuesBitmap.eraseColor(0);
            paint = CMiLabDef.WinSetForeColor(paint, scaleDefaultColor, 2, Paint.Style.FILL);
            m_ScaleXValuesCanvas.drawRect(0, 0, mInternalRect.width(), CMiLabDef.getFontHeight(paint) + 9 + 1, paint);
        }

        int x = m_left + 10 + 25;
        int baseLine = 0;
        String str;
        paint = CMiLabDef.WinSetForeColor(paint, -1, 2, Paint.Style.FILL);
        m_ScaleXValuesCanvas.drawText("<<", 0,(((int) (getScaleXValuesHeight() +CMiLabDef.getFontHeight(paint)) / 2)), paint);
        int firstBar = ( left ? m_scaleXMinBar :m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex());
        
        for (int i = firstBar; i < (firstBar+numberOfBars); i++) {
            str = String.valueOf(i + 1);
            int width = CMiLabDef.StringWidth(paint, str);
            m_ScaleXValuesCanvas.drawLine(x, baseLine + 2, x, baseLine + 8, paint);
            m_ScaleXValuesCanvas.drawText(str, x - (width / 2), baseLine + CMiLabDef.getFontHeight(paint) + 9, paint);
            x += 60;
        }
        m_ScaleXValuesCanvas.drawText(">>", mInternalRectWidth - CMiLabDef.StringWidth(paint, ">>"),(((int) (getScaleXValuesHeight() +CMiLabDef.getFontHeight(paint)) / 2)), paint);
    }


	private void drawXScale() {

        m_graphVerticalAxesBitmap.eraseColor(0);
        m_ScaleXValuesBitmap.eraseColor(
                (m_XaxisPlotAndIndex.isPlotExists() ?  m_XaxisPlotAndIndex.getPlot().plotData.PlotColor : scaleDefaultColor));


		float firstTickScale = m_XaxisPlotAndIndex.getPlot().getMinScale();
        float scaleB = m_XaxisPlotAndIndex.getPlot().getMaxScale();
        float scaleE;

        // A maximum of -Float.MAX_VALUE means no data, so the scale falls back to 0..10.
        if (scaleB == -Float.MAX_VALUE) {
			firstTickScale = 0;
			scaleE         = 10;
        }
        else {
        	// Equal ends would give a zero range for log10 and the pixel mapping, so the end is
        	// widened by 0.1.
        	if (firstTickScale == scaleB)
        		scaleE = (float) (scaleB + 0.1);
			else scaleE = scaleB;
        }

		buildXScaleLabelName(scaleE);
		// A label formatted at the scale end sets the label width. Padding of 25 px is added, and
		// the tick count is as many such labels plus 10 px gaps as fit the width.
		String format = createDateFormatString(CMiLabDef.GetExperimentInterval(getRateOfBranchExcludeGps()), scaleE,
                (short)1, (int)m_XaxisPlotAndIndex.getPlot().getMaxScale(),0);
        int fBarWidth = CMiLabDef.StringWidth(paint, format);



		fBarWidth += 25;

        int sclHeadLen = fBarWidth;



        drawXAxisTitle();

		// Rounds rather than floors the log. For 0..37: round(1.57)=2, so the gap starts at 10/2 =
		// 5 and is doubled to 10 before the first test.
		int tempScale = Math.round((float) Math.log10(scaleE - firstTickScale));
		int numberOfTicks = ( mInternalRectWidth / (sclHeadLen + 10)) + 1;

		double tickGap = Math.pow(10, tempScale - 1) / 2;

		double firstTickScaleX;
		double lastTickScaleX;

		do {
			tickGap *= 2;

			firstTickScaleX = (float) (firstTickScale == 0 ? 0 : (int) (firstTickScale / tickGap) * tickGap);
			lastTickScaleX = (float) (scaleE == 0 ? 0 : (int) (scaleE / tickGap) * tickGap);


		} while( (( lastTickScaleX - firstTickScaleX ) / tickGap ) > numberOfTicks );

        int  ileft        = GraphUtils.RealXToPtX(firstTickScaleX, mInternalRect, firstTickScale, scaleE);
        int  iright       = GraphUtils.RealXToPtX(firstTickScaleX+tickGap,mInternalRect,firstTickScale,scaleE);
        // Delta is the pixel width of one tick gap. Short ticks start half a gap after the first
        // long tick.
        int  delta        =  iright-ileft;

        drawXLongTicks(firstTickScaleX, lastTickScaleX, ileft,delta,tickGap);

        drawXShortTicks(ileft+delta/2, iright-ileft);

    }


	/**
	 * Centres the title horizontally and vertically in the title band.
	 */
	protected void drawXAxisTitle() {
		m_ScaleXTitleBitmap.eraseColor(-1);
		if (m_xScaleHeaderStr.length() > 0) {
			m_xHeaderLen = CMiLabDef.StringWidth(paint = CMiLabDef.WinSetForeColor(paint, -16777216, 2, Paint.Style.FILL), m_xScaleHeaderStr);
			m_ScaleXTitleCanvas.drawText(m_xScaleHeaderStr, (m_ScaleXTitleCanvas.getWidth() - m_xHeaderLen) / 2,
                    (((int) (getTitleScaleHeaderHeight() + CMiLabDef.getFontHeight(paint)) / 2) - 1), paint);
        }
    }
}
