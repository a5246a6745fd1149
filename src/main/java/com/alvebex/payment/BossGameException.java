/*
 * Checked exception that carries an integer code next to the message; building it from a cause
 * alone sets the code to -1.
 */
package com.alvebex.payment;

public class BossGameException extends Exception {

    private static final long serialVersionUID = 1L;

    private int code;

    public BossGameException(int theCode, String theMessage) {
        super(theMessage);
        this.code = theCode;
    }

    public BossGameException(int theCode, String message, Throwable cause) {
        super(message, cause);
        this.code = theCode;
    }

    public BossGameException(Throwable cause) {
        super(cause);
        this.code = -1;
    }

    public int getCode() {
        return code;
    }

}
