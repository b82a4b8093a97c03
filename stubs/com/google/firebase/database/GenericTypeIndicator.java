/*
 * Stand-in for com.google.firebase.database.GenericTypeIndicator (Firebase Realtime Database): an
 * anonymous subclass carries the generic type that DataSnapshot.getValue converts to.
 */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
