// Stand-in for Google Play services' AccountPicker: no real sign-in happens here.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builds intents for choosing a Google account.
 */
public final class AccountPicker {

    private AccountPicker() {
    }

    /**
     * Returns a plain intent; the arguments are not used.
     */
    public static Intent newChooseAccountIntent(Account selectedAccount,
            ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
            boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
            Bundle addAccountOptionsBundle) {
        return new Intent();
    }
}
