/*
 * Holds the endpoint that RefnetRequestTask is constructed with.
 */
package com.obtalia.refnet;

public class Constants {
    public static final String MOBILE_API_ENDPOINT = "https://admin.webradio.example/api/app.json";
}
