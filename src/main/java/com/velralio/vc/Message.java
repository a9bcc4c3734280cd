/*
 * A message with a JSON body and a protocol name string.
 */
package com.velralio.vc;

import org.json.JSONObject;

public interface Message {
    public JSONObject getBody();

    public String getProtocol();
}
