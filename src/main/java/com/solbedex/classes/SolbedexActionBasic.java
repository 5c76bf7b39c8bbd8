/*
 * Serializable holder for a title, body and URL, set once in the constructor and exposed only
 * through getters.
 */
package com.solbedex.classes;

import java.io.Serializable;

/**
 * Basic data structure
 */
public class SolbedexActionBasic implements Serializable {
    private String mTitle;
    private String mBody;
    private String mURL;

    public SolbedexActionBasic(String title, String body, String url) {
        this.mTitle = title;
        this.mBody = body;
        this.mURL = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getURL() {
        return mURL;
    }
}
