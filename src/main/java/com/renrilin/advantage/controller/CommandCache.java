package com.renrilin.advantage.controller;

/**
 * Reset with the other controller singletons when the main activity is destroyed.
 */
public class CommandCache {
    private static CommandCache instance;

    public static synchronized void clear() {
        instance = null;
    }
}
