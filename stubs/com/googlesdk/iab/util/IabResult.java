package com.googlesdk.iab.util;

/** Stand-in for the billing helper's result of an operation (see IabHelper). */
public class IabResult {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;
    public static final int BAD_RESPONSE = -1002;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Unlike the sample helper's IabResult, this adds no description of the code.
        return "IabResult: " + message + " (response " + response + ")";
    }
}
