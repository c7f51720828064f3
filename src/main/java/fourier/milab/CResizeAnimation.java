package fourier.milab;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's width and height, and optionally margins and padding, by linear interpolation
 * between a start and an end state over the given duration.
 */
public class CResizeAnimation extends Animation {
  private int[] mFromPadding, mToPadding;
  private int[] mFromMargins, mToMargins;
  private float mFromHeight;
  private float mFromWidth;
  private float mToHeight;
  private float mToWidth;
  private View mView;

  /* A width or height is left unchanged when both its "from" and "to" values equal this constant */
  private final int IGNORE_THE_ARGUMENT = Integer.MAX_VALUE;

  /* class c'tor - specifies the animation properties before and after it is finished */
  public CResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight,
      int[] fromMargins, int[] toMargins, int animLength) {
    mToHeight = toHeight;
    mToWidth = toWidth;
    mFromHeight = fromHeight;
    mFromWidth = fromWidth;
    mView = v;
    // The margin arrays are stored as the padding range; each needs at least four entries ordered
    // left, top, right, bottom, as setPadding expects.
    mFromPadding = fromMargins;
    mToPadding = toMargins;
    // setDuration takes milliseconds.
    setDuration(animLength);
  }

  /**
   *
   * Each time a frame of the animation is needed, this method is called with an interpolatedTime value between 0
   * and 1. For example, if the duration of the animation is 2 seconds, and 0.5 seconds elapsed between the start
   * of the animation and the rendering of the current frame, getTransformation() will be invoked with an interpolatedTime value around 0.25.
   */
  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Both casts require the view's layout params to be MarginLayoutParams, or the first frame
    // throws ClassCastException; lp and mlp are the same object.
    ViewGroup.LayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
    /* resizing according to the height and width that were passed in the c'tor */
    if (mFromHeight != IGNORE_THE_ARGUMENT || mToHeight != IGNORE_THE_ARGUMENT) {
      // From 100 to 300 at interpolatedTime 0.25 gives 150; the int cast truncates, so 150.9
      // becomes 150.
      float heightInDif = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
      lp.height = (int) heightInDif;
    }
    if (mFromWidth != IGNORE_THE_ARGUMENT || mToWidth != IGNORE_THE_ARGUMENT) {
      float widthInDif = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
      lp.width = (int) widthInDif;
    }
    if (mFromMargins != null && mToMargins != null) {
      int[] dif = new int[4];
      for (int i = 0; i < 4; i++) {
        float currentDif = (mToMargins[i] - mFromMargins[i]) * interpolatedTime + mFromMargins[i];
        int roundedDif = (int) currentDif;
        dif[i] = roundedDif;
      }
      mlp.setMargins(dif[0], dif[1], dif[2], dif[3]);
    }
    if (mFromPadding != null && mToPadding != null) {
      int[] dif = new int[4];
      for (int i = 0; i < 4; i++) {
        float currentDif = (mToPadding[i] - mFromPadding[i]) * interpolatedTime + mFromPadding[i];
        int roundedDif = (int) currentDif;
        dif[i] = roundedDif;
      }
      mView.setPadding(dif[0], dif[1], dif[2], dif[3]);
    }
    /* setting the layout params for the view */
    mView.setLayoutParams(lp);
    // Requests a layout pass so the new size and margins take effect in this frame.
    mView.requestLayout();
  }
}
