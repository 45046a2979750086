package com.jalveza.radio.webService;

/**
 * The backend's address and the paths of its services and image folders. A service is called at
 * BASE_URL + GET_WS + its path, an image at BASE_URL + its folder + the file name.
 */
public class UrlService {
    // Not final, so that a test can point the app at a backend on a port of its own.
    public static String BASE_URL = "http://localhost:8088/";

    public static final String GET_WS = "ws/";
    public static final String GET_APP = "getApp";
    public static final String GET_RADIOS = "getRadios";
    public static final String GET_PODCASTS = "getPodcasts";
    public static final String GET_PAGES = "getPages";
    public static final String SEND_MAIL = "sendMail";
    public static final String ADD_TOKEN = "addToken";

    public static final String GET_IMG_ICONE = "img/icones/";
    public static final String GET_IMG_RADIO = "img/radios/";
    public static final String GET_IMG_PODCAST = "img/podcasts/";
}
