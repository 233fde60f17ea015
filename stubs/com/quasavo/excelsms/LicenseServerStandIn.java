// Stands in for the maker's licence server (GET /quasavo/1/app/license_key?app_id=&imei=&license_key=),
// run on loopback: it has issued no key, so every check of a key is refused (validated 0).
package com.quasavo.excelsms;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class LicenseServerStandIn extends NanoHTTPD {
    static final String TAG = "LicenseServerStandIn";

    // Port 0 takes a free port; getListeningPort() tells which after start().
    public LicenseServerStandIn(int port) {
        super("127.0.0.1", port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        Log.d(TAG, session.getUri() + " " + parms);
        try {
            if (!"/quasavo/1/app/license_key".equals(session.getUri()))
                return json(Response.Status.NOT_FOUND, new JSONObject().put("message", "Not found"));
            if (parms.get("app_id") == null || parms.get("imei") == null)
                return json(Response.Status.BAD_REQUEST, new JSONObject().put("message", "app_id and imei are required"));
            // No key was ever issued, so none is valid; the expiry is the start of time.
            return json(Response.Status.OK, new JSONObject().put("validated", 0).put("expired", "1970-01-01T00:00:00Z"));
        } catch (Exception e) {
            return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private static Response json(Response.Status status, JSONObject body) {
        return new Response(status, "application/json", body.toString());
    }
}
