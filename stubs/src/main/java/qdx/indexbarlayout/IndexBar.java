// Replacement for the IndexBarLayout library's IndexBar (qdx.indexbarlayout, not served): a
// vertical strip of index letters; touching or sliding over it tells the listener which index is
// under the finger.
package qdx.indexbarlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class IndexBar extends View {

    public interface IndexChangeListener {
        void indexChanged(String indexName);
    }

    private final List<String> indexsList = new ArrayList<>();
    private IndexChangeListener indexChangeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int touchedIndex = -1;
    /** Told about the touched index, and null when the finger lifts; IndexLayout shows it. */
    OnTouchIndexListener onTouchIndexListener;

    interface OnTouchIndexListener {
        void onTouchIndex(String indexName);
    }

    public IndexBar(Context context) {
        this(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setColor(Color.DKGRAY);
    }

    public void setIndexsList(List<String> indexsList) {
        this.indexsList.clear();
        this.indexsList.addAll(indexsList);
        requestLayout();
        invalidate();
    }

    public void setIndexChangeListener(IndexChangeListener indexChangeListener) {
        this.indexChangeListener = indexChangeListener;
    }

    private float rowHeight() {
        return paint.getTextSize() * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (paint.getTextSize() * 2);
        int height = (int) (rowHeight() * indexsList.size()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indexsList.isEmpty()) {
            return;
        }
        float row = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) indexsList.size();
        for (int i = 0; i < indexsList.size(); i++) {
            paint.setColor(i == touchedIndex ? Color.parseColor("#538EFF") : Color.DKGRAY);
            float baseline = getPaddingTop() + row * i + row / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(indexsList.get(i), getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indexsList.isEmpty()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float row = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) indexsList.size();
                int index = (int) ((event.getY() - getPaddingTop()) / row);
                index = Math.max(0, Math.min(indexsList.size() - 1, index));
                if (index != touchedIndex) {
                    touchedIndex = index;
                    invalidate();
                    if (onTouchIndexListener != null) {
                        onTouchIndexListener.onTouchIndex(indexsList.get(index));
                    }
                    if (indexChangeListener != null) {
                        indexChangeListener.indexChanged(indexsList.get(index));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                invalidate();
                if (onTouchIndexListener != null) {
                    onTouchIndexListener.onTouchIndex(null);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
