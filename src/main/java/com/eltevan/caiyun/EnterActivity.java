/*
 * Empty screen class that gets LocalStorage set up through BaseaActivity's onCreate.
 */
package com.eltevan.caiyun;

public class EnterActivity extends BaseaActivity {
}
