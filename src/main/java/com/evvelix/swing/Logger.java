/*
 * Writes debug messages to standard output only when loggingOn is true.
 */
package com.evvelix.swing;

public class Logger {

    public static boolean loggingOn = false;

    public static void printDebug(String message) {
        if (loggingOn) {
            System.out.println(message);
        }
    }
}
