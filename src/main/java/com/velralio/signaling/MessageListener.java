/*
 * Callback that receives a sender and a parsed JSONObject message, with an overload that also
 * takes a mid.
 */
package com.velralio.signaling;

import org.json.JSONObject;

public interface MessageListener {

    void onMessage(String from, JSONObject msg);

    void onMessage(String from, String mid, JSONObject msg);

}
