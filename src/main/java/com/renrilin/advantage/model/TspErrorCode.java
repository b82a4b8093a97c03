package com.renrilin.advantage.model;

/** The touch-screen panel's error state, sent in system.tspErrorCode by name (e.g. "noError"). */
public enum TspErrorCode {
    noError,
    AA98, AA101, AA104, AA107,
    AA121, AA122, AA123, AA124, AA125, AA126, AA127, AA128, AA129,
    AA132, AA133, AA134, AA135
}
