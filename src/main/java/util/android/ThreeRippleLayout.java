/*
 * Draws three concentric rings centered in a RelativeLayout, sized from its smaller side, each in
 * its own color. On each pass, onDraw recomputes the radius and center from the current size and
 * stroke width, and the paint's style chooses between drawCircle and drawOval. setStrokeWidth
 * triggers a redraw, but setStyle only changes the paint.
 */
package util.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ThreeRippleLayout extends RelativeLayout {

  Paint paint;
  RectF bounds;
  RectF ovalBounds;
  int radius;
  Point center;

  int strokeWidth = 6;
  int startColor = Color.parseColor("#3DB4FA");
  int endColor = Color.parseColor("#3C6BF6");

  public ThreeRippleLayout(Context context) {
    super(context);
    initPaint();
  }

  public ThreeRippleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public ThreeRippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaint();
  }

  private void initPaint() {
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);

    bounds = new RectF();
    ovalBounds = new RectF();
    // a ViewGroup skips onDraw unless told otherwise
    setWillNotDraw(false);
  }

  /**
   * @return the strokeWidth
   */
  public int getStrokeWidth() {
    return strokeWidth;
  }

  /**
   * @return the paint style, STROKE when no paint exists
   */
  public Paint.Style getStyle() {
    Paint.Style res = Paint.Style.STROKE;

    if (paint != null) {
      res = paint.getStyle();
    }

    return res;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Half the smaller side minus half the stroke keeps the outer ring's line inside the view; for
    // 200x100 with stroke 6, radius is 50 - 3 = 47 and center is (100, 50).
    radius = Math.min(getWidth(), getHeight()) / 2 - strokeWidth / 2;
    center = new Point(getWidth() / 2, getHeight() / 2);

    // Rect shape
    bounds.left = strokeWidth / 2;
    bounds.top = strokeWidth / 2;
    bounds.right = getWidth() - strokeWidth / 2;
    bounds.bottom = getHeight() - strokeWidth / 2;

    // Only STROKE takes the circle branch; any other style takes the oval branch, whose square
    // boxes give rings of the same size.
    if (paint.getStyle() == Paint.Style.STROKE) {
      // Stroke width is applied at draw time, so a value from setStrokeWidth shows on the next
      // draw.
      paint.setStrokeWidth(strokeWidth);
      paint.setColor(Color.parseColor("#05FFFFFF"));
      canvas.drawCircle(center.x, center.y, radius, paint);

      paint.setColor(Color.parseColor("#0fFFFFFF"));
      // Inner rings scale the radius in integer math, which truncates: 47 * 78 / 100 is 36 and 47
      // * 58 / 100 is 27.
      canvas.drawCircle(center.x, center.y, radius * 78 / 100, paint);
      
      paint.setColor(Color.parseColor("#34FFFFFF"));
      canvas.drawCircle(center.x, center.y, radius * 58 / 100, paint);
    } else {
      paint.setStrokeWidth(strokeWidth);
      paint.setColor(Color.parseColor("#05FFFFFF"));
      // The box is a square of side 2 * radius around the center, so each oval equals the circle
      // of the same radius.
      ovalBounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
      canvas.drawOval(ovalBounds, paint);
      
      paint.setColor(Color.parseColor("#0fFFFFFF"));
      ovalBounds.set(center.x - radius * 78 / 100, center.y - radius * 78 / 100, center.x + radius * 78 / 100, center.y + radius * 78 / 100);
      canvas.drawOval(ovalBounds, paint);
      
      paint.setColor(Color.parseColor("#34FFFFFF"));
      ovalBounds.set(center.x - radius * 58 / 100, center.y - radius * 58 / 100, center.x + radius * 58 / 100, center.y + radius * 58 / 100);
      canvas.drawOval(ovalBounds, paint);
    }
  }

  public void setEndColor(int color) {
    this.endColor = color;
    invalidate();
  }

  public void setStartColor(int color) {
    this.startColor = color;
    invalidate();
  }

  /**
   * @param strokeWidth the strokeWidth to set
   */
  public void setStrokeWidth(int strokeWidth) {
    this.strokeWidth = strokeWidth;
    invalidate();
  }

  /**
   * @param style the paint style to set
   */
  public void setStyle(Paint.Style style) {
    if (paint != null) {
      // No invalidate here, so the new style appears only after something else triggers a redraw.
      paint.setStyle(style);
    }
  }
}
