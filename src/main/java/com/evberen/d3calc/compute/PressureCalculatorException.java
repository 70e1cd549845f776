package com.evberen.d3calc.compute;

/**
 * Thrown when a PressureAPI call fails; the message is the native library's last error.
 */
public class PressureCalculatorException extends Exception {
    /**
     * Callers pass the native last error unchanged, and tests compare the two.
     */
    public PressureCalculatorException(String message) {
        super(message);
    }
}
