// Stands in for CircularReveal's io.codetail.widget.RevealLinearLayout (not served here): a plain LinearLayout.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RevealLinearLayout extends LinearLayout {

    public RevealLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
