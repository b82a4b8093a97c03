/*
 * Stand-in for androidx.percentlayout.widget.PercentLayoutHelper (AndroidX percent layout; no
 * registry here serves it). Sizes and margins given as fractions of the parent
 * (app:layout_widthPercent etc., res/values/stubs_attrs.xml) are turned into pixels before the
 * parent measures its children, and the children's own values are put back after layout.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.zone10.R;

public class PercentLayoutHelper {

    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /** Reads the percent attributes of a child's layout params; null when it has none. */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
        PercentLayoutInfo info = new PercentLayoutInfo();
        boolean any = false;
        float all = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginPercent, 1, 1, -1f);
        info.leftMarginPercent = info.topMarginPercent = info.rightMarginPercent = info.bottomMarginPercent = all;
        any |= all >= 0;
        float[] values = new float[8];
        int[] indices = {R.styleable.PercentLayout_Layout_layout_widthPercent,
                R.styleable.PercentLayout_Layout_layout_heightPercent,
                R.styleable.PercentLayout_Layout_layout_marginLeftPercent,
                R.styleable.PercentLayout_Layout_layout_marginTopPercent,
                R.styleable.PercentLayout_Layout_layout_marginRightPercent,
                R.styleable.PercentLayout_Layout_layout_marginBottomPercent,
                R.styleable.PercentLayout_Layout_layout_marginStartPercent,
                R.styleable.PercentLayout_Layout_layout_marginEndPercent};
        for (int i = 0; i < indices.length; i++) {
            values[i] = a.getFraction(indices[i], 1, 1, -1f);
            any |= values[i] >= 0;
        }
        info.widthPercent = values[0];
        info.heightPercent = values[1];
        if (values[2] >= 0) info.leftMarginPercent = values[2];
        if (values[3] >= 0) info.topMarginPercent = values[3];
        if (values[4] >= 0) info.rightMarginPercent = values[4];
        if (values[5] >= 0) info.bottomMarginPercent = values[5];
        info.startMarginPercent = values[6];
        info.endMarginPercent = values[7];
        info.aspectRatio = a.getFraction(R.styleable.PercentLayout_Layout_layout_aspectRatio, 1, 1, -1f);
        any |= info.aspectRatio >= 0;
        a.recycle();
        return any ? info : null;
    }

    /** Lets layout_width/layout_height be left out where a percentage gives the size. */
    public static void fetchWidthAndHeight(ViewGroup.LayoutParams params, TypedArray array,
                                           int widthAttr, int heightAttr) {
        params.width = array.getLayoutDimension(widthAttr, 0);
        params.height = array.getLayoutDimension(heightAttr, 0);
    }

    /** Sets each child's size and margins from its percentages of the space the parent gets. */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int heightHint = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams) {
                PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
                if (info != null) info.fillLayoutParams(params, widthHint, heightHint);
            }
        }
    }

    /** Puts back the sizes and margins the children had before adjustChildren. */
    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams) {
                PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
                if (info != null) info.restoreLayoutParams(params);
            }
        }
    }

    /**
     * After measuring: a child given a percentage size but measured too small for its content and
     * wrap_content in its own layout gets wrap_content; true when the parent must measure again.
     */
    public boolean handleMeasuredStateTooSmall() {
        boolean again = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View view = host.getChildAt(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (!(params instanceof PercentLayoutParams)) continue;
            PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
            if (info == null) continue;
            if ((view.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0
                    && info.widthPercent >= 0 && info.preservedParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                again = true;
            }
            if ((view.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0
                    && info.heightPercent >= 0 && info.preservedParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                again = true;
            }
        }
        return again;
    }

    /** A child's percentages (fractions, -1 when not given) and its own values while they apply. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;
        public float startMarginPercent = -1f;
        public float endMarginPercent = -1f;
        public float aspectRatio = -1f;

        final ViewGroup.MarginLayoutParams preservedParams = new ViewGroup.MarginLayoutParams(0, 0);

        void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
            preservedParams.width = params.width;
            preservedParams.height = params.height;
            boolean widthByAspect = false, heightByAspect = false;
            if (widthPercent >= 0) params.width = Math.round(widthHint * widthPercent);
            else widthByAspect = aspectRatio >= 0;
            if (heightPercent >= 0) params.height = Math.round(heightHint * heightPercent);
            else heightByAspect = aspectRatio >= 0;
            if (widthByAspect) params.width = Math.round(params.height * aspectRatio);
            if (heightByAspect) params.height = Math.round(params.width / aspectRatio);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
                preservedParams.leftMargin = m.leftMargin;
                preservedParams.topMargin = m.topMargin;
                preservedParams.rightMargin = m.rightMargin;
                preservedParams.bottomMargin = m.bottomMargin;
                preservedParams.setMarginStart(m.getMarginStart());
                preservedParams.setMarginEnd(m.getMarginEnd());
                if (leftMarginPercent >= 0) m.leftMargin = Math.round(widthHint * leftMarginPercent);
                if (topMarginPercent >= 0) m.topMargin = Math.round(heightHint * topMarginPercent);
                if (rightMarginPercent >= 0) m.rightMargin = Math.round(widthHint * rightMarginPercent);
                if (bottomMarginPercent >= 0) m.bottomMargin = Math.round(heightHint * bottomMarginPercent);
                if (startMarginPercent >= 0) m.setMarginStart(Math.round(widthHint * startMarginPercent));
                if (endMarginPercent >= 0) m.setMarginEnd(Math.round(widthHint * endMarginPercent));
            }
        }

        void restoreLayoutParams(ViewGroup.LayoutParams params) {
            // This stub always puts back both the child's own width and height. The AndroidX class
            // keeps a size it took from the aspect ratio, and puts back only the sizes it did not
            // compute from it.
            params.width = preservedParams.width;
            params.height = preservedParams.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
                m.leftMargin = preservedParams.leftMargin;
                m.topMargin = preservedParams.topMargin;
                m.rightMargin = preservedParams.rightMargin;
                m.bottomMargin = preservedParams.bottomMargin;
                m.setMarginStart(preservedParams.getMarginStart());
                m.setMarginEnd(preservedParams.getMarginEnd());
            }
        }
    }
}
