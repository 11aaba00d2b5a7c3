/*
 * Replacement for androidx.percentlayout's PercentLayoutHelper (no registry serves that library):
 * a small working version written from this project's callers, not the library's code. It reads
 * the layout attributes layout_widthPercent, layout_heightPercent and layout_aspectRatio (declared
 * in res/values/attrs.xml) and sizes a layout's children from them when it measures.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    private PercentLayoutHelper() {
    }

    /** Layout params that carry percentages. */
    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /**
     * The percentages of one child, as fractions (0.33 for "33%"); a negative value means unset.
     * aspectRatio is width / height and sizes the dimension that has no percentage.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float aspectRatio = -1f;

        /** Sets params' width and height from the parent's width and height given as hints. */
        public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
            if (widthPercent >= 0) {
                params.width = Math.round(widthHint * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(heightHint * heightPercent);
            }
            if (aspectRatio > 0) {
                if (widthPercent >= 0 && heightPercent < 0) {
                    params.height = Math.round(params.width / aspectRatio);
                } else if (heightPercent >= 0 && widthPercent < 0) {
                    params.width = Math.round(params.height * aspectRatio);
                }
            }
        }
    }

    /** The percentages given in attrs, or null when it has none. */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        PercentLayoutInfo info = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (!"layout_widthPercent".equals(name) && !"layout_heightPercent".equals(name)
                    && !"layout_aspectRatio".equals(name)) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrs.getAttributeNameResource(i)});
            float value = a.getFraction(0, 1, 1, -1f);
            a.recycle();
            if (info == null) {
                info = new PercentLayoutInfo();
            }
            if ("layout_widthPercent".equals(name)) {
                info.widthPercent = value;
            } else if ("layout_heightPercent".equals(name)) {
                info.heightPercent = value;
            } else {
                info.aspectRatio = value;
            }
        }
        return info;
    }

    /** Gives every child with percentages its size from the space inside host's padding. */
    public static void adjustChildren(ViewGroup host, int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams) {
                PercentLayoutInfo info = ((PercentLayoutParams) params).getPercentLayoutInfo();
                if (info != null) {
                    info.fillLayoutParams(params, width, height);
                }
            }
        }
    }
}
