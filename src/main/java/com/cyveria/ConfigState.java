/*
 * Holds mutable flags, a token and a per-key JSON cache. autoSend starts true, the other flags
 * start false and token starts null.
 */
package com.cyveria;

import java.util.HashMap;

import org.json.JSONObject;

public final class ConfigState {

//==============================================================================================
//  Variables
//==============================================================================================

    public boolean isRegistered;
    public boolean isAttributed;
    public boolean isEnabled;
    public boolean autoSend = true;
    public String token;

    protected HashMap<String, JSONObject> cache = new HashMap<>();

}
