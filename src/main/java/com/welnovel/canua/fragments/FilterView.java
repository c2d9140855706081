/*
 * Builds one CheckBox per filter bit into a given layout and ties each box to the matching boolean
 * of a MapFilterSettings object. bindSettings first shows the stored value, then installs a
 * listener that writes every toggle back. The bit values in BITS are the only link between a box
 * and a setting, and isSet and set turn a bit into the getter or setter of the same number. The
 * constructor creates the boxes that bindSettings uses, and one instance can be bound to several
 * settings objects in turn.
 */
package com.welnovel.canua.fragments;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welnovel.canua.R;
import com.welnovel.canua.custom.MapOverlayManager;

/**
 * The check boxes of the planning screen's filter popover, one for each group of river objects
 * (the filter bits of MapOverlayManager.MapFilterSettings).
 */
public class FilterView {

    /**
     * BITS and LABELS are parallel arrays: index i gives a bit and the string shown for it, so
     * both must keep the same length and order.
     */
    private static final int[] BITS = {1, 2, 4, 8, 16, 32, 64, 128, 256};
    private static final int[] LABELS = {R.string.filter_bit1, R.string.filter_bit2, R.string.filter_bit4,
            R.string.filter_bit8, R.string.filter_bit16, R.string.filter_bit32, R.string.filter_bit64,
            R.string.filter_bit128, R.string.filter_bit256};

    /**
     * Sized from BITS, so box i always belongs to BITS[i].
     */
    private final CheckBox[] checkBoxes = new CheckBox[BITS.length];

    public FilterView(LinearLayout layout) {
        for (int i = 0; i < BITS.length; i++) {
            checkBoxes[i] = new CheckBox(layout.getContext());
            checkBoxes[i].setText(LABELS[i]);
            layout.addView(checkBoxes[i]);
        }
    }

    /** Shows the saved filter and saves each change; binding again replaces the old listeners. */
    public void bindSettings(final MapOverlayManager.MapFilterSettings settings) {
        for (int i = 0; i < BITS.length; i++) {
            final int bit = BITS[i];
            // The listener is removed before setChecked; otherwise showing the new value would
            // fire the previous listener and write that value into the previous settings object.
            checkBoxes[i].setOnCheckedChangeListener(null);
            checkBoxes[i].setChecked(isSet(settings, bit));
            checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    set(settings, bit, checked);
                }
            });
        }
    }

    private static boolean isSet(MapOverlayManager.MapFilterSettings settings, int bit) {
        switch (bit) {
            case 1: return settings.isFilterBit1();
            case 2: return settings.isFilterBit2();
            case 4: return settings.isFilterBit4();
            case 8: return settings.isFilterBit8();
            case 16: return settings.isFilterBit16();
            case 32: return settings.isFilterBit32();
            case 64: return settings.isFilterBit64();
            case 128: return settings.isFilterBit128();
            // Among the values in BITS only 256 reaches the default branch; a bit added to BITS
            // without its own case here would read the 256 setting.
            default: return settings.isFilterBit256();
        }
    }

    private static void set(MapOverlayManager.MapFilterSettings settings, int bit, boolean checked) {
        switch (bit) {
            case 1: settings.setFilterBit1(checked); break;
            case 2: settings.setFilterBit2(checked); break;
            case 4: settings.setFilterBit4(checked); break;
            case 8: settings.setFilterBit8(checked); break;
            case 16: settings.setFilterBit16(checked); break;
            case 32: settings.setFilterBit32(checked); break;
            case 64: settings.setFilterBit64(checked); break;
            case 128: settings.setFilterBit128(checked); break;
            // Same mapping as isSet; the two switches must list the same bits for a box to read
            // and write one setting.
            default: settings.setFilterBit256(checked); break;
        }
    }
}
