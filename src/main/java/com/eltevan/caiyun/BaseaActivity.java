/*
 * Activity base that opens LocalStorage's preferences in onCreate, so subclasses may read storage
 * once they have called super.onCreate.
 */
package com.eltevan.caiyun;

import android.app.Activity;
import android.os.Bundle;

import com.eltevan.caiyun.view.LocalStorage;

public class BaseaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalStorage.init(getApplicationContext());
    }
}
