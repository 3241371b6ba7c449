/*
 * Forwards every activity result to the billing singleton and tells that singleton to shut down
 * before the engine activity itself is destroyed.
 */
package com.almetia.qmzg;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleIInAppBillingUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        GoogleIInAppBillingUtils.getInstance().onDestory();
        super.onDestroy();
    }
}
