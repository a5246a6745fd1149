/*
 * Support-library Fragment that forwards startActivityForResult and onActivityResult to a wrapped
 * platform Fragment, so code that takes the support type can drive the native fragment.
 */
package com.alvebex.payment;

import android.content.Intent;
import android.support.v4.app.Fragment;

class BossGameFragmentWrapper extends Fragment {
    private final android.app.Fragment nativeFragment;

    public BossGameFragmentWrapper(android.app.Fragment fragment) {
        this.nativeFragment = fragment;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        nativeFragment.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        nativeFragment.onActivityResult(requestCode, resultCode, data);
    }
}
