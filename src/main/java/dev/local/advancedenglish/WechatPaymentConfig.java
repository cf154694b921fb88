/*
 * Holds the app, merchant, package and certificate values the WeChat payment checks compare
 * against.
 */
package dev.local.advancedenglish;

final class WechatPaymentConfig {
    static final String APP_ID = "";
    static final String MERCHANT_ID = "";
    static final String ANDROID_PACKAGE = "";
    static final String CERTIFICATE_SHA256 = "";
}
