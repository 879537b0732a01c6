/*
 * Stand-in for Google Play in-app billing (IabResult): a response code and its message.
 */
package com.android.vending.billing;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** The response code. */
    public int a() {
        return response;
    }

    /** Whether the call succeeded. */
    public boolean c() {
        return response == 0;
    }

    /** Whether the call failed. */
    public boolean d() {
        return !c();
    }

    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
