/*
 * Title bar built in code inside a FrameLayout: a left group with back icon and optional text, a
 * title centred on the whole width, a right group with text and two icons, and a divider at the
 * bottom. Only the back icon and title show at first; the left text and right views stay gone
 * until given content. setup and the set methods each change one part and its visibility, with
 * empty or zero input hiding a view.
 */
package com.garvefen.common.androidktx.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garvefen.common.R

/**
 * 标题栏：左边图标（默认返回图标）和文字，居中标题，右边文字和两个图标（右图标默认为"更多"，显示后才可见），底部分隔线
 */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val leftImage = ImageView(context)
    private val leftTextView = TextView(context)
    private val titleView = TextView(context)
    private val rightText = TextView(context)
    private val rightImage2 = ImageView(context)
    private val rightImage = ImageView(context)
    private val bottomLine = View(context)

    var title: CharSequence?
        get() = titleView.text
        /**
         * Renamed on the JVM because setTitle(CharSequence?) below has the same signature as the
         * property setter.
         */
        @JvmName("updateTitle") set(value) {
            titleView.text = value
        }

    init {
        // 12 dp in pixels, used on both sides of each icon and of the right text.
        val padding = dp(12f)
        leftImage.setImageResource(R.drawable.icon_black_back)
        leftImage.setPadding(padding, 0, padding, 0)
        val left = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        leftTextView.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(Color.BLACK)
            visibility = View.GONE
        }
        left.addView(leftImage, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        left.addView(leftTextView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(left, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
        titleView.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTextColor(Color.BLACK)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // The title is centred on the bar's full width rather than between the side groups, and
        // kept to one line ending in an ellipsis.
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val right = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        rightText.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(Color.BLACK)
            setPadding(padding, 0, padding, 0)
            gravity = Gravity.CENTER
        }
        rightImage2.setPadding(padding, 0, padding, 0)
        rightImage.setImageResource(R.drawable.icon_more)
        rightImage.setPadding(padding, 0, padding, 0)
        right.addView(rightText, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        right.addView(rightImage2, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        right.addView(rightImage, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(right, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        bottomLine.setBackgroundColor(Color.parseColor("#EEEEEE"))
        // Height 1 is one pixel at any density; setBottomLine can change it.
        addView(bottomLine, LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM))
        rightText.visibility = View.GONE
        rightImage2.visibility = View.GONE
        // rightImage already holds the more icon but stays hidden until setupRightImage or
        // setRightImage shows it.
        rightImage.visibility = View.GONE
    }

    fun leftImageView() = leftImage

    fun rightImageView() = rightImage

    fun rightImageView2() = rightImage2

    fun rightTextView() = rightText

    /**
     * 设置左图标、左文字、标题、右图标和右边文字；图标为0、文字为null的项不变。
     * 标题也可以用centerText、message、text、titleText、titleStr或titleString传入，右边文字也可以用rightTitle
     */
    fun setup(
        leftImageRes: Int = 0,
        leftText: CharSequence? = null,
        title: CharSequence? = null,
        rightImageRes: Int = 0,
        rightText: CharSequence? = null,
        centerText: CharSequence? = null,
        message: CharSequence? = null,
        text: CharSequence? = null,
        titleText: CharSequence? = null,
        titleStr: CharSequence? = null,
        titleString: CharSequence? = null,
        rightTitle: CharSequence? = null
    ): TitleBar {
        if (leftImageRes != 0) setupLeftImage(leftImageRes)
        if (leftText != null) {
            leftTextView.text = leftText
            // An empty string hides the left text, whereas an empty title just shows nothing.
            leftTextView.visibility = if (leftText.isEmpty()) View.GONE else View.VISIBLE
        }
        (title ?: centerText ?: message ?: text ?: titleText ?: titleStr ?: titleString)?.let { titleView.text = it }
        if (rightImageRes != 0) setupRightImage(rightImageRes)
        (rightText ?: rightTitle)?.let { setRightText(it) }
        return this
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setTitleColor(color: Int) {
        titleView.setTextColor(color)
    }

    /**
     * 底部分隔线的高度（像素），0为不显示
     */
    fun setBottomLine(height: Int) {
        bottomLine.visibility = if (height > 0) View.VISIBLE else View.GONE
        // The params are changed and reassigned so the view lays out again at the new height; the
        // bottom gravity is kept.
        if (height > 0) bottomLine.layoutParams = bottomLine.layoutParams.apply { this.height = height }
    }

    fun setupLeftImage(res: Int, padding: Int = dp(12f)) {
        setImage(leftImage, res, padding)
    }

    fun setupRightImage(res: Int, padding: Int = dp(12f)) {
        setImage(rightImage, res, padding)
    }

    fun setupRightImage2(res: Int, padding: Int = dp(12f)) {
        setImage(rightImage2, res, padding)
    }

    fun setLeftImage(drawable: Drawable?) {
        leftImage.setImageDrawable(drawable)
        // A null drawable hides the icon; its padding is left as it was.
        leftImage.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setRightImage(drawable: Drawable?) {
        rightImage.setImageDrawable(drawable)
        rightImage.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setRightText(text: CharSequence?) {
        rightText.text = text
        rightText.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun setImage(view: ImageView, res: Int, padding: Int) {
        view.setImageResource(res)
        view.setPadding(padding, 0, padding, 0)
        // Resource 0 clears the image and hides the view; any other id shows it with the given
        // padding.
        view.visibility = if (res == 0) View.GONE else View.VISIBLE
    }

    /**
     * dp to pixels rounded to nearest, e.g. 12 dp is 36 px at density 3 and 18 px at density 1.5.
     */
    private fun dp(value: Float) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
