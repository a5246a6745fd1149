/*
 * Callbacks a payment dialog reports to: a Google Wallet URL, completion with values, cancellation
 * or an error.
 */
package com.alvebex.payment.common;

import android.os.Bundle;

import com.alvebex.payment.common.model.BossGameError;

/**
 *    Callback listener for dialog requests.
 */
public interface OnBossGameDialogListener {

    void onGoogleWallet(String url);

    void onComplete(Bundle values);

    void onCancel();

    void onError(BossGameError error);
}
