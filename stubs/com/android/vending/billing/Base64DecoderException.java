/*
 * Stand-in for Google Play in-app billing (Base64DecoderException).
 */
package com.android.vending.billing;

public class Base64DecoderException extends Exception {
}
