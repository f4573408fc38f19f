/*
 * Stand-in for the ESC/POS printer library, which no registry serves here (see README.md):
 * the failure to reach or write to a printer.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
