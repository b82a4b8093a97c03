package com.renrilin.advantage.model;

import java.util.Comparator;

/** Orders snapshot ids "p1".."p10" by their number, so p10 comes after p9. */
public class SnapshotComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        return Integer.compare(number(a), number(b));
    }

    private static int number(String id) {
        try {
            return Integer.parseInt(id.substring(1));
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }
}
