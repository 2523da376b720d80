/*
 * Empty screen class that gets LocalStorage set up by BaseaActivity's onCreate.
 */
package com.eltevan.caiyun;

public class AuthenticatingActivity extends BaseaActivity {
}
