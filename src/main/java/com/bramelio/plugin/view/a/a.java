/*
 * Draws a circular progress ring as two arcs that start at the top: the progressPaint arc sweeps
 * the completed fraction clockwise and the backgroundPaint arc covers the rest. onSizeChanged
 * insets the drawing rectangle, onMeasure forces a fixed square size, and setProgress triggers a
 * redraw while setMax only stores the new maximum.
 */
package com.bramelio.plugin.view.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 圆弧进度条
 */
final class a extends View implements d {

  // 最大进度
  private int mMax = 100;
  // 当前进度
  private int mProgress = 0;

  private Paint progressPaint, backgroundPaint;

  private RectF mRect;
  /**
   * 构造函数
   * @param context
   */
  public a(Context context) {
    super(context);

    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(f.a(3, getContext()));
    progressPaint.setColor(Color.WHITE);

    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    backgroundPaint.setStyle(Paint.Style.STROKE);
    backgroundPaint.setStrokeWidth(f.a(3, getContext()));
    backgroundPaint.setColor(Color.parseColor(""));

    mRect = new RectF();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    int padding = f.a(4, getContext());
    // The inset keeps the stroked arcs inside the view, since a stroke is centered on the oval's
    // outline and half its width would otherwise be clipped at the edges.
    mRect.set(padding, padding, w - padding, h - padding);

  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Sweep in degrees, e.g. progress 25 of max 100 gives 90, so the background arc starts at 360
    // and sweeps the remaining 270.
    float angle = 360f * mProgress / mMax;
    // Android measures 0 degrees at three o'clock with angles growing clockwise, so 270 starts
    // both arcs at twelve o'clock.
    canvas.drawArc(mRect, 270, angle, false, progressPaint);
    canvas.drawArc(mRect, 270f + angle, 360 - angle, false, backgroundPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int length = f.a(40, getContext());
    setMeasuredDimension(length, length);
  }

  @Override
  public void setMax(int max) {
    mMax = max;
  }

  @Override
  public void setProgress(int progress) {
    mProgress = progress;
    // 重绘界面
    invalidate();
  }
}
