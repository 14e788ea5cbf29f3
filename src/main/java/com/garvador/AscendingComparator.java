/*
 * Orders ValueEntry objects by getValue(), smallest first, returning 0 when both values compare
 * equal.
 */
package com.garvador;

import app.ui.ValueEntry;

import java.util.Comparator;

class AscendingComparator implements Comparator<ValueEntry> {

    @Override
    public int compare(ValueEntry obj1, ValueEntry obj2) {
        if (obj1.getValue() < obj2.getValue())
            return -1;
        else if (obj1.getValue() > obj2.getValue())
            return 1;
        return 0;
    }

}
