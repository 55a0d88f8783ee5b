package com.valdelia.kidscitygame;

import android.graphics.drawable.Drawable;

/**
 * One colour of the drawing palette: its colour resource and the button that shows it.
 */
public class ColorItem {
    public final int colorRes;
    /**
     * Stays null until setDrawable is called; a null drawable means the button gets no background.
     */
    public Drawable drawable;

    public ColorItem(int colorRes) {
        this.colorRes = colorRes;
    }

    public void setDrawable(Drawable drawable, MainActivity activity) {
        this.drawable = drawable;
    }
}
