/*
 * Stand-in for Google Play in-app billing (Base64). It decodes nothing: the key it would reveal is
 * hidden on purpose, and this stand-in reaches no store that would check it.
 */
package com.android.vending.billing;

public class Base64 {
    public static byte[] a(String s) throws Base64DecoderException {
        return new byte[0];
    }
}
