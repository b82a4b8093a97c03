package com.renrilin.advantage.can;

/**
 * Converts between a light level in percent and the level a light module works with on the CAN
 * bus: a tenth of the percentage with one decimal, sent as a whole part and a tenths byte. 75 %
 * is level 7.5.
 */
public class ValueConverter {

    public static double toCanLevel(Integer percent) {
        return percent / 10.0;
    }

    public static int fromCanLevel(double level) {
        return (int) Math.round(level * 10.0);
    }
}
