/*
 * Draws a rounded-rectangle outline inside a RelativeLayout, stroked with a diagonal linear
 * gradient between two colors. The preset methods and the two color setters store new colors and
 * call invalidate, so the next onDraw rebuilds the gradient from the current colors and size.
 */
package util.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelbenor.free.R;

public class RoundRectLayout extends RelativeLayout {

  RectF rect;
  Paint paint;
  int strokeWidth = 2;
  int startColor = Color.parseColor("#3DB4FA");
  int endColor = Color.parseColor("#3C6BF6");

  public RoundRectLayout(Context context) {
    super(context);
    initPaint();
  }

  public RoundRectLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }

  public RoundRectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaint();
  }

  private void initPaint() {
    paint = new Paint();
    paint.setColor(Color.parseColor("#00ff00"));
    paint.setStrokeWidth(strokeWidth);
    paint.setAntiAlias(true);

    rect = new RectF();
    // a ViewGroup skips onDraw unless told otherwise
    setWillNotDraw(false);
  }

  public void useBlueGradient() {
    setStartColor(Color.parseColor("#3DB4FA"));
    setEndColor(Color.parseColor("#3C6BF6"));
  }

  public void useRedGradient() {
    setStartColor(Color.parseColor("#E56A87"));
    setEndColor(Color.parseColor("#DF4760"));
  }

  public void useGreenGradient() {
    setStartColor(Color.parseColor("#6DD6CF"));
    setEndColor(getResources().getColor(R.color.home_text_green));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The gradient is rebuilt on every draw so it always spans the current width and height and
    // picks up the latest colors.
    LinearGradient linearGradient = new LinearGradient(0, 0, getWidth(), getHeight(), startColor,
        endColor, Shader.TileMode.CLAMP);
    paint.setShader(linearGradient);
    paint.setStyle(Paint.Style.STROKE);

    // Insetting by half the stroke keeps the whole line inside the view; with stroke width 2 each
    // edge moves in by 1.
    rect.left = strokeWidth / 2;
    rect.top = strokeWidth / 2;
    rect.right = getWidth() - strokeWidth / 2;
    rect.bottom = getHeight() - strokeWidth / 2;

    // A corner radius of half the height turns the short sides into semicircles; for a 120x40 view
    // the rect is (1,1,119,39) with radius 20.
    canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, paint);
  }

  public void setEndColor(int color) {
    this.endColor = color;
    invalidate();
  }

  public void setStartColor(int color) {
    this.startColor = color;
    invalidate();
  }
}
