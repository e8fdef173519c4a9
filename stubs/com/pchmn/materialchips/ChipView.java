// Stand-in for Material Chips (a chip widget library): a rounded clickable label. The label is the
// view's android:text.
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class ChipView extends TextView {

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        background.setCornerRadius(16 * density);
        setBackground(background);
        setGravity(Gravity.CENTER);
        setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density),
                (int) (6 * density));
        setClickable(true);
    }

    /**
     * The label is read from android:text in this stub, whereas the library's ChipView takes it
     * from app:label.
     */
    public String getLabel() {
        return getText().toString();
    }

    public void setOnChipClicked(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
