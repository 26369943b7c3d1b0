// Stand-in for the chart library's component base (MPAndroidChart ComponentBase), which no
// reachable registry serves: the enabled flag and typeface that description, legend and axes share.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class ComponentBase {
    private boolean enabled = true;
    private Typeface typeface;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A disabled component is not drawn.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
