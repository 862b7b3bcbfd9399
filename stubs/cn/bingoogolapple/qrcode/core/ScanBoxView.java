// Replacement for the project's fork of the BGA qrcode core (not served): the scan box drawn over
// the camera, a rectangle of the given size centred across at the given top, with a tip below it.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScanBoxView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mRectWidth;
    private int mRectHeight;
    private int mTopOffset;
    private String mTipText = "";

    public ScanBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(4);
        mPaint.setTextSize(32);
    }

    public void setRectWidth(int rectWidth) {
        mRectWidth = rectWidth;
        invalidate();
    }

    public void setRectHeight(int rectHeight) {
        mRectHeight = rectHeight;
        invalidate();
    }

    public void setTopOffset(int topOffset) {
        mTopOffset = topOffset;
        invalidate();
    }

    public String getTipText() {
        return mTipText;
    }

    public void setTipText(String tipText) {
        mTipText = tipText;
        invalidate();
    }

    /** The box in the pixels of a preview frame previewHeight high. */
    public Rect getScanBoxAreaRect(int previewHeight) {
        Rect box = box();
        float scale = getHeight() == 0 ? 1f : (float) previewHeight / getHeight();
        return new Rect((int) (box.left * scale), (int) (box.top * scale), (int) (box.right * scale),
            (int) (box.bottom * scale));
    }

    private Rect box() {
        int left = (getWidth() - mRectWidth) / 2;
        return new Rect(left, mTopOffset, left + mRectWidth, mTopOffset + mRectHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect box = box();
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(box, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawText(mTipText, box.left, box.bottom + mPaint.getTextSize() * 1.5f, mPaint);
    }
}
