package com.renrilin.advantage;

import com.renrilin.advantage.zone10.R;

/**
 * Attribute sets read by the custom views with obtainStyledAttributes. Each view reads its values
 * by position, so the order here is the order of those positions (also the ids' order, as
 * obtainStyledAttributes needs).
 */
public final class StyleableAttributes {

    /** 0 labels, 1 font size, 2 selected text appearance, 3 unselected text appearance, 4 track height. */
    public static final int[] ViewFanSpeed = {
            R.attr.fanLabels, R.attr.fanSize, R.attr.fanTextSelected, R.attr.fanTextUnselected, R.attr.fanTrackHeight};

    /** 0 text size, 1 show labels, 2 thumb height. */
    public static final int[] ViewPowerToggleButton = {
            R.attr.toggleLabelSize, R.attr.toggleLabelsShown, R.attr.toggleThumbHeight};

    /** 0 example text. */
    public static final int[] ViewScaledText = {R.attr.exampleText};

    /** 0 example text. */
    public static final int[] ViewAdvancedScaledText = {R.attr.exampleText};

    /** 0 landscape ratio, 1 portrait ratio. */
    public static final int[] ViewRatioPercentLayout = {R.attr.landscapeRatio, R.attr.portraitRatio};

    private StyleableAttributes() {
    }
}
