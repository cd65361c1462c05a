// Replacement for the IndexBarLayout library's IndexLayout (qdx.indexbarlayout, not served): a
// FrameLayout holding an IndexBar along its right edge and, while the bar is touched, the touched
// index in a box in the middle.
package qdx.indexbarlayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IndexLayout extends FrameLayout {

    private final IndexBar indexBar;
    private final TextView indexView;

    public IndexLayout(Context context) {
        this(context, null);
    }

    public IndexLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indexBar = new IndexBar(context);
        addView(indexBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL));

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        indexView = new TextView(context);
        indexView.setGravity(Gravity.CENTER);
        indexView.setTextColor(Color.WHITE);
        indexView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setCornerRadius(size / 8f);
        indexView.setBackground(background);
        indexView.setVisibility(View.GONE);
        addView(indexView, new LayoutParams(size, size, Gravity.CENTER));

        indexBar.onTouchIndexListener = indexName -> {
            indexView.setText(indexName);
            indexView.setVisibility(indexName == null ? View.GONE : View.VISIBLE);
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children from the layout file come after the bar: the bar and the box go back on top.
        bringChildToFront(indexBar);
        bringChildToFront(indexView);
    }

    public IndexBar getIndexBar() {
        return indexBar;
    }
}
