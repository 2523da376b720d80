/*
 * Opens the dialer with the number stored under tel_mobile filled in; ACTION_DIAL needs no call
 * permission.
 */
package com.eltevan.caiyun.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eltevan.caiyun.view.LocalStorage;

public class call {

    private Context context;

    public call(Context context) {
        this.context = context;
    }

    //拨打客服电话
    public void call() {
        // An unset key yields "tel:" with no number.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + LocalStorage.get("tel_mobile")));
        context.startActivity(intent);
    }
}
