package lv.gov.evrolix;

import org.json.JSONObject;

/**
 * Receives the JSON answer of an Api call.
 */
public interface Response {
    void onResponse(JSONObject response);
}
