/*
 * Declares a class whose only constructor creates a new LinkedList.
 */
package com.renrilin.advantage.packages;

import java.util.LinkedList;

public class ListHolder {

    public ListHolder() {
        new LinkedList<>();
    }
}
