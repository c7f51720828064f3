/*
 * Draws a meter as a rounded square on a gray background, coloured by the latest sample. onDraw
 * reads the last sample from the base view, picks a shade of the plot colour from it, draws into
 * the base class's off-screen widget canvas, then copies that bitmap onto the real canvas. The
 * RGB/HSL helpers convert colours in both directions.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CSquareView extends CMeterView {


  int m_marginTop = 5, m_marginBottom = 5; // It will be 5 for all resolutions for convenience.
  int innerRectDefaultColor = Color.rgb(255, 205, 0);
  private int m_colorToUse = innerRectDefaultColor;

  public CSquareView(Context context, short sensorPortNumber) {
    super(context, sensorPortNumber);
  }

  public CSquareView(Context context, AttributeSet attrs, String brightnessLvl, short sensorPortNumber) {
    super(context, attrs, brightnessLvl, sensorPortNumber);
  }

  public CSquareView(
      Context context,
      AttributeSet attrs,
      int defStyle,
      String brightnessLvl,
      short sensorPortNumber) {
    super(context, attrs, defStyle, brightnessLvl, sensorPortNumber);
  }

  public CSquareView(Context context) {
    super(context);
  }

  public CSquareView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CSquareView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Takes channels in 0..255 and returns {h, s, l} in 0..1. Pure red (255,0,0) gives max 1, min 0,
   * l 0.5, s 1 and h 0, so {0, 1, 0.5}. The "+6" when g < b wraps a negative red-sector hue back
   * into range.
   */
  float[] rgbToHsl(float r, float g, float b) {
    float newR = r / 255;
    float newG = g / 255;
    float newB = b / 255;
    float h, s, l;
    float max = Math.max(Math.max(newR, newG), newB);
    float min = Math.min(Math.min(newR, newG), newB);
    l = (max + min) / 2;
    if (max == min) {
      h = s = 0; // achromatic
    } else {
      float d = max - min;
      s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
      if (max == newR) {
        h = (newG - newB) / d + (g < b ? 6 : 0);
      } else if (max == newG) {
        h = (newB - newR) / d + 2;
      } else if (max == newB) {
        h = (newR - newG) / d + 4;
      } else {
        h = 0;
      }
      h /= 6;
    }
    return new float[] { h, s, l };
  }

  /**
   * Inverse of rgbToHsl; returns unrounded floats scaled to 0..255. For (0, 1, 0.5), l is not
   * below 0.5, so q = 0.5 + 1 - 0.5 = 1 and p = 0. Red then reads t = 1/3 and gets q, giving 255;
   * green reads t = 0 and gets p, giving 0.
   */
  float[] hslToRgb(float h, float s, float l) {
    float newR, newG, newB;
    if (s == 0) {
      newR = newG = newB = l; // achromatic
    } else {
      float q = l < 0.5 ? l * (1 + s) : l + s - l * s;
      float p = 2 * l - q;
      newR = hue2rgb(p, q, h + 1f / 3);
      newG = hue2rgb(p, q, h);
      newB = hue2rgb(p, q, h - 1f / 3);
    }
    return new float[] { newR * 255, newG * 255, newB * 255 };
  }

  /**
   * Wraps t into 0..1 once, then interpolates between p and q piecewise across the six hue
   * sectors.
   */
  float hue2rgb(float p, float q, float t) {
    if (t < 0) t += 1;
    if (t > 1) t -= 1;
    if (t < 1f / 6) return p + (q - p) * 6 * t;
    if (t < 1f / 2) return q;
    if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
    return p;
  }

  private int determineColor(Canvas canvas, float lastSample, int plotColor, float min, float max) {
    float[] hsv = new float[3];
    int alpha = Color.alpha(plotColor);

    Color.RGBToHSV(Color.red(plotColor), Color.green(plotColor), Color.blue(plotColor), hsv);
    // brightness drops from 1 at the minimum scale towards 0.5 at the maximum scale
    hsv[2] = (float) (1.0 - (lastSample - min) * 0.5 / (max - min));
    // Samples above max would push brightness under 0.5, so it is floored there. With min 0, max
    // 100 and sample 50, brightness is 1 - 50*0.5/100 = 0.75.
    hsv[2] = (float) Math.max(0.5, hsv[2]);
    return Color.HSVToColor(alpha, hsv);
  }

  private void drawMeter(Canvas canvas, int colorToUse) {
    Rect borderRect;
    paint = CMiLabDef.WinSetForeColor(paint, m_grayBackgroundColor, 2, Paint.Style.FILL);
    borderRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
    canvas.drawRect(borderRect, paint);
    paint = CMiLabDef.WinSetForeColor(paint, colorToUse, 2, Paint.Style.FILL);
    // The square's side is the height left after both margins and the header. With height 100 and
    // header 20 it is 70, centred horizontally with integer division.
    int rectSize = getHeight() - m_marginBottom - mHeaderHeight - m_marginTop;
    RectF fr = new RectF((getWidth() - rectSize) / 2, (m_marginTop), ((getWidth() - rectSize) / 2 + rectSize),
        (m_marginTop + rectSize));
    canvas.drawRoundRect(fr,
        4, 4, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // -1 serves as the "no sample" value, and it selects the default yellow.
    float lastSample = getLastSample(-1);
    if (m_SensorPlot.dataBranch != null && lastSample != -1) {
      m_colorToUse = determineColor(m_MeterWidgetCanvas, lastSample, m_plotColor, m_SensorPlot.getMinScale(), m_SensorPlot.getMaxScale());
    } else {
      m_colorToUse = innerRectDefaultColor;
    }
    drawMeter(m_MeterWidgetCanvas, m_colorToUse);
    canvas.drawBitmap(m_MeterWidgetBitmap, 0, 0, paint);
  }
}
