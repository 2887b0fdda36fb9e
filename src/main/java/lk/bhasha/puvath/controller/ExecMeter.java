/*
 * Times a stretch of code in wall-clock milliseconds and logs the span under its label.
 */
package lk.bhasha.puvath.controller;

import android.util.Log;

/**
 * Measures the time between start() and end() and logs it under the label.
 */
public class ExecMeter {

    private final String label;
    private long startTime;
    private long endTime;

    public ExecMeter(String label) {
        this.label = label;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    /**
     * Uses whatever start and end last recorded. Calling it before end() logs a negative or stale
     * span.
     */
    public void showResult() {
        Log.d(ExecMeter.class.getSimpleName(), label + ": " + (endTime - startTime) + " ms");
    }
}
