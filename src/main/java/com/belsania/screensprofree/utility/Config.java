package com.belsania.screensprofree.utility;

public class Config {
    // Name of the installed video under <external storage>/Screenspro.
    public static final String CURRENT_VIDEO_NAME = "playing_video";
    // The catalogue server's API; APIWrapper appends each call's path.
    public static final String API_URL = "http://catalogue.example/api/";
}
