package com.alvebex.payment.common.model;

/**
 * An error reported to the dialog listener: the request type, the message and the code.
 */
public class BossGameError {
    /**
     * Holds the request type, for example "action_purchases" or "action_purchases_consume" as the
     * tests see it.
     */
    private String type;
    private String errorMsg;
    private int errorCode;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
