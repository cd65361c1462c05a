/*
 * A RelativeLayout that follows the finger across the screen and acts as a click when barely
 * moved. Screen size and a 40 dp bottom margin are read once in init and never refreshed.
 * ACTION_DOWN records the press point; each ACTION_MOVE shifts the view by the finger's delta and
 * clamps it on screen; ACTION_UP calls performClick only if the latest move was not a drag.
 */
package com.garvefen.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;

public class RelativeLayoutMoveView extends RelativeLayout {

    private int mLastX;
    private int mLastY;
    private int screenWidth;
    private int screenWidthHalf;
    private int screenHeight;
    private int screenViewHeight;
    private boolean isDrag;
    private int mStartY;
    private int mStartX;

    public RelativeLayoutMoveView(Context context) {
        super(context);
        init();
    }

    public RelativeLayoutMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RelativeLayoutMoveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // These are the screen's full size, not the parent's, so the bounds below assume the
        // parent spans the screen.
        screenWidth = ScreenUtils.getScreenWidth();
        screenWidthHalf = screenWidth / 2;
        screenHeight = ScreenUtils.getScreenHeight();
        // 通知栏高度 至少需要除开底部不可活动高度
        screenViewHeight = ConvertUtils.dp2px(40);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates stay stable while the view itself moves, unlike coordinates local
        // to the view.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                isDrag = false;
                mLastX = x;
                mLastY = y;
                mStartX = x;
                mStartY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is taken from the previous event, not the press point. For example,
                // view at 100, finger 200→230 gives l = 130; with screenWidth 1080 and width 200,
                // l is capped at 880.
                int dx = x - mLastX;
                int dy = y - mLastY;
                float l = getX() + dx;
                float b = getY() + dy;
                if (l < 0) {
                    l = 0;
                } else if (l > screenWidth - getWidth()) {
                    l = screenWidth - getWidth();
                }
                if (b < 0) {
                    b = 0;
                } else if (b > screenHeight - getHeight() - screenViewHeight) {
                    b = screenHeight - getHeight() - screenViewHeight;
                }

                // 布局左上角移动到指定位置
                setX(l);
                setY(b);
                // 重新设定坐标
                mLastX = x;
                mLastY = y;
                // isDrag reflects only the latest MOVE: either axis must be more than 3 px from the
                // press point, so drifting back within 3 px on both axes before release makes
                // the release count as a click.
                if (Math.abs(mStartX - x) > 3 || Math.abs(mStartY - mLastY) > 3) {
                    isDrag = true;
                } else {
                    isDrag = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                if (!isDrag) {
                    performClick();
                }
                break;
            default:
                // Actions not listed are reported as unhandled.
                return false;
        }
        return true;
    }
}
