package com.belmenia.sdk;

/**
 * Kinds of message impressions, each logged as a session event with its own code.
 */
public enum CarnivalImpressionType {
    IMPRESSION_TYPE_IN_APP_VIEW(2001);

    private final int code;

    CarnivalImpressionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
