/*
 * Each public call builds form fields, picks an endpoint and an optional Reply that shapes the
 * success payload, then goes through post into send, which queues one Volley StringRequest. Every
 * listener path in send ends in one reply or fail, so a queued request yields one Message. The
 * only shared state is in Prefs: setSessionId writes the session id, getSessionId reads it, and
 * storeUser refreshes the username and avatar that getUserInfo reads back. send reads the session
 * id when it builds the request, so an id stored after a call is queued is not sent with that
 * call.
 */
package com.ralnozo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralnozo.android.lite.Feeds;
import com.ralnozo.android.lite.HomeListItem;
import com.ralnozo.android.lite.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client for the site's account API (connect actions under Feeds.ConnectBaseUrl and
 * ConnectBaseUrlV2). Every call sends its request through CKVolley's queue and answers the
 * Handler given to the constructor with one Message: arg1 1 on success, 0 on failure, arg2 the
 * HTTP status, obj a HashMap of the answer's fields (error_message on failure). The session id is
 * kept in the "SSID" preference and sent as the Access-Token header.
 */
public class CKCrackedConnect {
    private static final String TAG = "ckconnect";
    /**
     * Preference keys: SSID holds the session id, and USERNAME and AVATAR hold the last values
     * storeUser took from an answer.
     */
    private static final String SSID = "SSID";
    private static final String USERNAME = "USERNAME";
    private static final String AVATAR = "AVATAR";

    private final Context context;
    /**
     * May be null; reply then drops every answer, but requests still go out and preferences are
     * still written.
     */
    private final Handler handler;

    public CKCrackedConnect(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** Answer fields as text; toString gives the JSON text back for callers that parse it. */
    private static class ResultMap extends HashMap<String, String> {
        @Override
        public String toString() {
            // Values are all strings because toMap uses optString, so for example
            // {error_message="No session."} prints as {"error_message":"No session."}.
            return new JSONObject(this).toString();
        }
    }

    /**
     * A null Reply means the success obj is toMap(json). A Reply runs only when the answer's
     * result field is true.
     */
    private interface Reply {
        /** Builds the Message obj for a successful answer. */
        Object onSuccess(JSONObject json, String text);
    }

    public void doLogin(String username, String password) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        post(Feeds.ConnectBaseUrl + "login", params, new Reply() {
            public Object onSuccess(JSONObject json, String text) {
                // The session id is committed before the reply is built, so a Handler reacting to
                // success already finds it in preferences.
                setSessionId(json.optString("sessionid"));
                storeUser(json);
                return toMap(json);
            }
        });
    }

    /** The Message obj is the raw JSON text, whatever the result. */
    public void register(Map<String, String> params) {
        // With rawAlways set, this Reply's return value is ignored, and the obj is the answer text
        // on success and failure alike.
        post(Feeds.ConnectBaseUrl + "register", params, new Reply() {
            public Object onSuccess(JSONObject json, String text) {
                return text;
            }
        }, true);
    }

    public void isValidSession() {
        // Without a stored session no request is made, and the Handler gets result 0 and code 0
        // straight away.
        if (getSessionId() == null) {
            ResultMap map = new ResultMap();
            map.put("error_message", "No session.");
            reply(0, 0, map);
            return;
        }
        send(Request.Method.GET, Feeds.ConnectBaseUrl + "validate", null, new Reply() {
            public Object onSuccess(JSONObject json, String text) {
                storeUser(json);
                return toMap(json);
            }
        }, false);
    }

    /**
     * Returns the stored user info ("username", "avatar") at once and asks the server for fresh
     * values, which are stored and handed to the Handler.
     */
    public Map<String, String> getUserInfo() {
        SharedPreferences prefs = Prefs.get(context);
        Map<String, String> info = new HashMap<String, String>();
        // Missing preferences read as empty strings, never null.
        info.put("username", prefs.getString(USERNAME, ""));
        info.put("avatar", prefs.getString(AVATAR, ""));
        // With no session there is no refresh and no Message at all, unlike isValidSession, which
        // still answers with a failure.
        if (getSessionId() != null) {
            send(Request.Method.GET, Feeds.ConnectBaseUrl + "userinfo", null, new Reply() {
                public Object onSuccess(JSONObject json, String text) {
                    storeUser(json);
                    return toMap(json);
                }
            }, false);
        }
        // These values predate the refresh; the fresh ones arrive only through the Handler.
        return info;
    }

    public void setSessionId(String ssid) {
        // commit writes synchronously, so the next getSessionId, and the next request's
        // Access-Token header, see the new value. A null ssid removes the key, which counts as
        // having no session.
        Prefs.get(context).edit().putString(SSID, ssid).commit();
    }

    public void addComment(String type, String id, String parentId, String text) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("content_type", type);
        params.put("content_id", id);
        // A null parent becomes an empty string, because getParams would otherwise drop the field
        // entirely.
        params.put("parent_id", parentId == null ? "" : parentId);
        params.put("comment", text);
        post(Feeds.ConnectBaseUrlV2 + "addcomment", params, null);
    }

    public void addVote(String type, String id, String commentType, String commentId, int vote) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("content_type", type);
        params.put("content_id", id);
        params.put("comment_type", commentType);
        params.put("comment_id", commentId);
        // Sent as decimal text, for example -1 becomes "-1".
        params.put("vote", String.valueOf(vote));
        post(Feeds.ConnectBaseUrlV2 + "vote", params, null);
    }

    /**
     * On success the Message obj is the whole answer as a JSONObject ("data", "pages"). It asks for
     * the first page: BookmarkManager and FavoritesFeed share this call, and a page taken from
     * BookmarkManager's counter would leave FavoritesFeed with an empty later page.
     */
    public void getRemoteFavorites() {
        String url = Feeds.ConnectBaseUrlV2 + "getfavorites";
        send(Request.Method.GET, url, null, new Reply() {
            public Object onSuccess(JSONObject json, String text) {
                // On success the obj is a JSONObject, but on failure it is a ResultMap, so callers
                // must handle both types.
                return json;
            }
        }, false);
    }

    public void setRemoteFavorites(List<String> ids, List<String> types) {
        post(Feeds.ConnectBaseUrlV2 + "setfavorites", favoriteParams(ids, types), null);
    }

    public void setRemoteFavorites(List<HomeListItem> items) {
        // Both lists are built from the same items in the same order, so index i in each describes
        // one item.
        setRemoteFavorites(itemIds(items), itemTypes(items));
    }

    public void deleteRemoteFavorites(List<String> ids, List<String> types) {
        post(Feeds.ConnectBaseUrlV2 + "deletefavorites", favoriteParams(ids, types), null);
    }

    public void deleteRemoteFavorites(List<HomeListItem> items) {
        deleteRemoteFavorites(itemIds(items), itemTypes(items));
    }

    private static List<String> itemIds(List<HomeListItem> items) {
        List<String> ids = new ArrayList<String>();
        for (HomeListItem item : items) ids.add(item.getContentId());
        return ids;
    }

    private static List<String> itemTypes(List<HomeListItem> items) {
        List<String> types = new ArrayList<String>();
        for (HomeListItem item : items) types.add(item.getContentType());
        return types;
    }

    private static Map<String, String> favoriteParams(List<String> ids, List<String> types) {
        Map<String, String> params = new HashMap<String, String>();
        // For example, ids ["12","34"] and types ["a","b"] give "12,34" and "a,b". Entries pair up
        // by position, and empty lists give empty strings.
        params.put("content_ids", TextUtils.join(",", ids));
        params.put("content_types", TextUtils.join(",", types));
        return params;
    }

    private String getSessionId() {
        return Prefs.get(context).getString(SSID, null);
    }

    private void storeUser(JSONObject json) {
        SharedPreferences.Editor editor = Prefs.get(context).edit();
        // has() keeps the stored value when an answer lacks the field, instead of blanking it.
        if (json.has("username")) editor.putString(USERNAME, json.optString("username"));
        if (json.has("avatar")) editor.putString(AVATAR, json.optString("avatar"));
        // The commit happens before the reply, so the Handler sees the updated preferences.
        editor.commit();
    }

    private static ResultMap toMap(JSONObject json) {
        ResultMap map = new ResultMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers, booleans and nested JSON into text.
            map.put(key, json.optString(key));
        }
        return map;
    }

    private void post(String url, Map<String, String> params, Reply success) {
        post(url, params, success, false);
    }

    private void post(String url, Map<String, String> params, Reply success, boolean rawAlways) {
        send(Request.Method.POST, url, params, success, rawAlways);
    }

    /**
     * rawAlways hands the raw answer text to the Handler for failures too (register).
     */
    private void send(int method, String url, final Map<String, String> params, final Reply success,
                      final boolean rawAlways) {
        // A one-element array, so the anonymous request can write to it. parseNetworkResponse
        // fills it before the listener runs, since Volley passes the listener only the body.
        final int[] status = {0};
        Response.Listener<String> listener = new Response.Listener<String>() {
            public void onResponse(String text) {
                JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (Exception e) {
                    // A body that is not JSON fails with "Server Error." and keeps the real
                    // status; for example an HTML page sent with 200 reports code 200.
                    fail(status[0], "Server Error.");
                    return;
                }
                // Success depends on the answer's "result" field, not on the HTTP status; a
                // missing field counts as failure.
                boolean ok = json.optBoolean("result", false);
                if (rawAlways) {
                    if (ok) success.onSuccess(json, text);
                    reply(ok ? 1 : 0, status[0], text);
                } else if (ok) {
                    reply(1, status[0], success != null ? success.onSuccess(json, text) : toMap(json));
                } else {
                    reply(0, status[0], toMap(json));
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "connect request failed: " + error);
                // Code 0 means no response arrived at all, for example after a timeout or with no
                // connection.
                int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        // An error body that parses as JSON passes the server's own fields, such
                        // as error_message, to the Handler. Anything else falls through to the
                        // generic failure.
                        JSONObject json = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        reply(0, code, rawAlways ? json.toString() : toMap(json));
                        return;
                    } catch (Exception e) { }
                }
                fail(code, "Server Error.");
            }
        };
        // Read once, here, and captured for getHeaders.
        final String ssid = getSessionId();
        StringRequest request = new StringRequest(method, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley refuses null values; a field the screen did not have is left out.
                if (params == null) return null;
                // Copies the map, so the caller's map keeps its null entries.
                Map<String, String> body = new HashMap<String, String>();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() != null) body.put(e.getKey(), e.getValue());
                }
                return body;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Without a session the request goes out with no auth header.
                if (ssid != null) headers.put("Access-Token", ssid);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                status[0] = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };
        // Not cached, so validate and userinfo always reach the server.
        request.setShouldCache(false);
        // No retry: a repeated POST would register or comment twice.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        CKVolley.getInstance(context).addToRequestQueue(request);
    }

    private void fail(int code, String message) {
        ResultMap map = new ResultMap();
        map.put("error_message", message);
        reply(0, code, map);
    }

    private void reply(int result, int code, Object obj) {
        if (handler == null) return;
        // The Message targets this handler and is delivered on the handler's thread, not on the
        // thread Volley used.
        Message msg = handler.obtainMessage();
        msg.arg1 = result;
        msg.arg2 = code;
        msg.obj = obj;
        handler.sendMessage(msg);
    }
}
