/*
 * Builds one location entry from a JSON object, where type picks the level and the keys read: 1
 * reads the province keys, 2 the city keys, and 3 the zone keys.
 */
package com.vivo.demovideo.store.widget;

import com.vivo.demovideo.store.util.JsonUtils;

import org.json.JSONObject;

public class LocationItem {
    int type;
    String firstWord;
    String name = "";
    boolean selected = false;

    LocationItem(JSONObject object, int type) {
        this.type = type;
        switch (type) {
            case 1:
                name = JsonUtils.getString(object, "province");
                firstWord = JsonUtils.getString(object, "provFirstWord");
                break;
            case 2:
                name = JsonUtils.getString(object, "city");
                firstWord = JsonUtils.getString(object, "cityFirstWord");
                break;
            case 3:
                name = JsonUtils.getString(object, "zone");
                firstWord = JsonUtils.getString(object, "zoneFirstWord");
                break;
            // Any other type leaves name as the empty string and firstWord null.
            default:
                break;
        }
    }

    @Override
    public String toString() {
        // Joins the two fields with '#'; for example, firstWord "S" and name "Shanghai" give
        // "S#Shanghai".
        return firstWord + "#" + name;
    }
}
