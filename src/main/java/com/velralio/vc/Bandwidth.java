/*
 * Carries one snapshot of seventeen integer metrics: available and actual bandwidth, each for
 * sending and receiving, split into video, audio, application and max, plus a media round-trip
 * value. The constructor copies each argument into its field unchanged, and each getter returns
 * one field as it stands at the time of the call.
 */
package com.velralio.vc;

/**
 * Bandwidth has metrics on available and actual sending and receiving bandwidth
 */
public class Bandwidth {

    /**
     * Fields are package-private and not final, so code in com.velralio.vc can change them after
     * construction. Outside the package, only the getters below give access.
     */
    int availSendBwVideo;
    int availSendBwAudio;
    int availSendBwApplication;
    int availSendBwMax;
    int actualSendBwVideo;
    int actualSendBwAudio;
    int actualSendBwApplication;
    int actualSendBwMax;
    /**
     * The receive block repeats the send block's order of video, audio, application and max, first
     * available and then actual.
     */
    int availRecvBwVideo;
    int availRecvBwAudio;
    int availRecvBwApplication;
    int availRecvBwMax;
    int actualRecvBwVideo;
    int actualRecvBwAudio;
    int actualRecvBwApplication;
    int actualRecvBwMax;
    /**
     * This is the one metric outside the four bandwidth groups of four.
     */
    int mediaRTT;

    /**
     * All seventeen parameters are ints, so swapping two arguments still compiles and silently
     * stores values in the wrong fields. Callers must pass them in field order: available send,
     * actual send, available receive, actual receive (each as video, audio, application, max),
     * then mediaRTT.
     */
    public Bandwidth(int availSendBwVideo, int availSendBwAudio, int availSendBwApplication, int availSendBwMax,
                     int actualSendBwVideo, int actualSendBwAudio, int actualSendBwApplication, int actualSendBwMax,
                     int availRecvBwVideo, int availRecvBwAudio, int availRecvBwApplication, int availRecvBwMax,
                     int actualRecvBwVideo, int actualRecvBwAudio, int actualRecvBwApplication, int actualRecvBwMax,
                     int mediaRTT
    ) {
        // No range check is done, so zero, negative or very large values are stored exactly as
        // given.
        this.availSendBwVideo = availSendBwVideo;
        this.availSendBwAudio = availSendBwAudio;
        this.availSendBwApplication = availSendBwApplication;
        this.availSendBwMax = availSendBwMax;
        this.actualSendBwVideo = actualSendBwVideo;
        this.actualSendBwAudio = actualSendBwAudio;
        this.actualSendBwApplication = actualSendBwApplication;
        this.actualSendBwMax = actualSendBwMax;
        this.availRecvBwVideo = availRecvBwVideo;
        this.availRecvBwAudio = availRecvBwAudio;
        this.availRecvBwApplication = availRecvBwApplication;
        this.availRecvBwMax = availRecvBwMax;
        this.actualRecvBwVideo = actualRecvBwVideo;
        this.actualRecvBwAudio = actualRecvBwAudio;
        this.actualRecvBwApplication = actualRecvBwApplication;
        this.actualRecvBwMax = actualRecvBwMax;
        this.mediaRTT = mediaRTT;
    }

    /**
     * Getters read the live field, so a value written by package code after construction is what
     * they return.
     */
    public int getAvailSendBwVideo() {
        return availSendBwVideo;
    }

    public int getAvailSendBwAudio() {
        return availSendBwAudio;
    }

    public int getAvailSendBwApplication() {
        return availSendBwApplication;
    }

    public int getAvailSendBwMax() {
        return availSendBwMax;
    }

    public int getActualSendBwVideo() {
        return actualSendBwVideo;
    }

    public int getActualSendBwAudio() {
        return actualSendBwAudio;
    }

    public int getActualSendBwApplication() {
        return actualSendBwApplication;
    }

    public int getActualSendBwMax() {
        return actualSendBwMax;
    }

    public int getAvailRecvBwVideo() {
        return availRecvBwVideo;
    }

    public int getAvailRecvBwAudio() {
        return availRecvBwAudio;
    }

    public int getAvailRecvBwApplication() {
        return availRecvBwApplication;
    }

    public int getAvailRecvBwMax() {
        return availRecvBwMax;
    }

    public int getActualRecvBwVideo() {
        return actualRecvBwVideo;
    }

    public int getActualRecvBwAudio() {
        return actualRecvBwAudio;
    }

    public int getActualRecvBwApplication() {
        return actualRecvBwApplication;
    }

    public int getActualRecvBwMax() {
        return actualRecvBwMax;
    }

    /**
     * Returned as stored; the constructor applies no scaling or conversion to it.
     */
    public int getMediaRTT() {
        return mediaRTT;
    }
}
