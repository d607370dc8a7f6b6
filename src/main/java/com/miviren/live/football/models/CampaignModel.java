/*
 * Keeps campaign settings as static fields, so every caller in the process reads and writes one
 * shared copy through the static getters and setters. The values are plain strings and two flags.
 * Nothing here parses, checks or saves them, so their meaning comes from whoever calls the
 * setters. A getter returns null, or false for a flag, until its setter has run, so readers depend
 * on the setters being called first.
 */
package com.miviren.live.football.models;

public class CampaignModel {


    /**
     * Each string starts as null and keeps the last value passed to its setter, replaced whole
     * each time.
     */
    private static String BANNERS, VAST_LINKS, JSCRIPT, CHANNELS, LIVE_CHAT,
            NEWS, DIALOG, WA, UID, LIVE_SCORE;

    /**
     * Both flags are false until setTARGET or setFetchAds runs.
     */
    private static boolean TARGET, FETCH_ADS;

    /**
     * An instance holds no data of its own, because every field is static.
     */
    public CampaignModel() {

    }

    public static String getBANNERS() {
        return BANNERS;
    }

    public static String getCHANNELS() {
        return CHANNELS;
    }

    public static String getDIALOG() {
        return DIALOG;
    }

    public static String getJSCRIPT() {
        return JSCRIPT;
    }

    public static String getLiveChat() {
        return LIVE_CHAT;
    }

    public static String getLiveScore() {
        return LIVE_SCORE;
    }

    public static String getNEWS() {
        return NEWS;
    }

    public static String getUID() {
        return UID;
    }

    public static String getVastLinks() {
        return VAST_LINKS;
    }

    public static String getWA() {
        return WA;
    }

    public static boolean isFetchAds() {
        return FETCH_ADS;
    }

    public static boolean isTARGET() {
        return TARGET;
    }

    public static void setBANNERS(String BANNERS) {
        CampaignModel.BANNERS = BANNERS;
    }

    public static void setCHANNELS(String CHANNELS) {
        CampaignModel.CHANNELS = CHANNELS;
    }

    public static void setDIALOG(String DIALOG) {
        CampaignModel.DIALOG = DIALOG;
    }

    public static void setFetchAds(boolean fetchAds) {
        FETCH_ADS = fetchAds;
    }

    public static void setJSCRIPT(String JSCRIPT) {
        CampaignModel.JSCRIPT = JSCRIPT;
    }

    public static void setLiveChat(String liveChat) {
        LIVE_CHAT = liveChat;
    }

    public static void setLiveScore(String liveScore) {
        LIVE_SCORE = liveScore;
    }

    public static void setNEWS(String NEWS) {
        CampaignModel.NEWS = NEWS;
    }

    public static void setTARGET(boolean TARGET) {
        CampaignModel.TARGET = TARGET;
    }

    public static void setUID(String UID) {
        CampaignModel.UID = UID;
    }

    public static void setVastLinks(String vastLinks) {
        VAST_LINKS = vastLinks;
    }

    public static void setWA(String WA) {
        CampaignModel.WA = WA;
    }
}
