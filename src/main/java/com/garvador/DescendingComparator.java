/*
 * Orders ValueEntry objects by getValue(), largest first, by swapping the operands of the
 * ascending comparison.
 */
package com.garvador;

import app.ui.ValueEntry;

import java.util.Comparator;

class DescendingComparator implements Comparator<ValueEntry> {

    @Override
    public int compare(ValueEntry obj1, ValueEntry obj2) {
        if (obj2.getValue() < obj1.getValue())
            return -1;
        else if (obj2.getValue() > obj1.getValue())
            return 1;
        return 0;
    }

}
