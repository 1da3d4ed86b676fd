/*
 * Keeps one process-wide HTML template and its named loop sub-templates, loading them from a cache
 * file first and then refreshing them from a remote JSON feed. initialize stores the context,
 * resets the status and calls getTemplate, which starts a TemplateTask to read the cache while no
 * template is held. That task's onPostExecute parses whatever it read and then always calls
 * downloadTemplate. The response reaches parseTemplate through TemplateResponseListener, and
 * parseTemplate fills the static fields, marks READY and rewrites the cache. All state is static
 * and shared, and every status change is pushed to the registered listeners.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralnozo.android.CKTemplateParserListener;
import com.ralnozo.android.CKVolley;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateParser {

    /**
     * Name of the cache file under getRootDir; saveTemplate writes it and TemplateTask reads it.
     */
    private static final String TEMPLATE_FILENAME = "html_template";
    private static final String COOKIE = "dmp=desktop:default; domain=.feedhost.example";
    /**
     * Used with DefaultRetryPolicy(15000, 1, 1), which allows a 15 s timeout, one retry and a
     * backoff multiplier of 1.
     */
    private static final int SOCKET_TIMEOUT_MS = 15000;

    /**
     * Moves NOT_LOADED to LOADING when a download starts, and to READY once parseTemplate has a
     * template. A failed download falls back to READY if a template is already held, otherwise to
     * NOT_LOADED.
     */
    public enum TemplateStatus {
        NOT_LOADED,
        LOADING,
        READY
    }

    /**
     * Maps a loopable name to its sub-template text; parseTemplate only adds or overwrites
     * entries.
     */
    private static Map<String, String> loopables = new HashMap<>();
    private static ArrayList<CKTemplateParserListener> listeners = new ArrayList<>();
    private static Context context;
    /**
     * Stays null until initialize runs.
     */
    private static TemplateStatus status;
    private static String majorVersion;
    private static String minorVersion;
    /**
     * getTemplate treats null as not loaded yet.
     */
    protected static String template;

    /**
     * Must run before any download, because downloadTemplate and getRootDir depend on context.
     */
    static void initialize(Context ctx) {
        context = ctx;
        status = TemplateStatus.NOT_LOADED;
        template = null;
        onStatusChange();
        getTemplate();
    }

    static void addListener(CKTemplateParserListener listener) {
        listeners.add(listener);
    }

    static void removeListener(CKTemplateParserListener listener) {
        listeners.remove(listener);
    }

    static TemplateStatus getTemplateStatus() {
        return status;
    }

    /**
     * Listeners are notified before the file write, so they see READY even if saving fails. A
     * JSONException part way through the loopables keeps the entries already stored.
     */
    private static void parseTemplate(JSONObject jsonTemplate) {
        try {
            template = jsonTemplate.optString("template");
            majorVersion = jsonTemplate.optString("major_version");
            minorVersion = jsonTemplate.optString("minor_version");
            JSONArray arr = jsonTemplate.optJSONArray("loopables");
            if (arr != null) {
                int size = arr.length();
                for (int i = 0; i < size; i++) {
                    String keyName = null;
                    String templateValue = null;
                    // Each element must be an object with "name" and "template" keys. For example
                    // {"name":"row","template":"<li>{{title}}</li>"} maps "row" to
                    // "<li>{{title}}</li>", and a later entry with the same name overwrites it.
                    JSONObject loopable = (JSONObject) arr.get(i);
                    Iterator<String> it = loopable.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        if (key.equals("name")) {
                            keyName = (String) loopable.get(key);
                        } else if (key.equals("template")) {
                            templateValue = (String) loopable.get(key);
                        }
                        // Runs once per key, so after both values are found any further key stores
                        // the same pair again.
                        if (keyName != null && templateValue != null) {
                            loopables.put(keyName, templateValue);
                        }
                    }
                }
            }
        } catch (JSONException e) {}
        if (template != null) {
            status = TemplateStatus.READY;
            onStatusChange();
            // Also runs when the parsed object came from the cache, so the file is rewritten with
            // the same content.
            saveTemplate(jsonTemplate);
        }
    }

    private static void downloadTemplate() {
        status = TemplateStatus.LOADING;
        onStatusChange();

        // Without dev mode the major version is fixed at "3". With defaultMinorVersion "2" the
        // result is ...&major=3&minor=2. The dev path uses Feeds.majorVersionDev and the optional
        // minorVersionDev.
        String url = "http://www.feedhost.example/feeds/mobile_templates/?device=android&major={majorVersion}";
        String feedUrl;
        if (Feeds.useDevVersion) {
            if (Feeds.minorVersionDev != null) {
                feedUrl = url.replace("{majorVersion}", Feeds.majorVersionDev);
                feedUrl += "&minor=" + Feeds.minorVersionDev;
            } else {
                feedUrl = url.replace("{majorVersion}", Feeds.majorVersionDev);
            }
        } else {
            if (Feeds.defaultMinorVersion != null) {
                feedUrl = "http://www.feedhost.example/feeds/mobile_templates/?device=android&major={majorVersion}";
                feedUrl = feedUrl.replace("{majorVersion}", "3");
                feedUrl += "&minor=" + Feeds.defaultMinorVersion;
            } else {
                feedUrl = url.replace("{majorVersion}", "3");
            }
        }

        // Captured by the anonymous request below, so getHeaders returns this same map on every
        // attempt.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", COOKIE);

        if (Utils.DEBUG) {
            Log.d("dev", "[TemplateParser] feedURL: " + feedUrl);
        }
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, feedUrl, null, new TemplateResponseListener(),
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Keeps a template that is already held usable when a refresh
                                // fails.
                                status = template != null ? TemplateStatus.READY : TemplateStatus.NOT_LOADED;
                                onStatusChange();
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return headers;
                    }
                };
        // Turns off Volley's response cache, so every call goes to the network.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, 1, 1));
        CKVolley.getInstance(context.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Returns null while nothing is loaded, and the text then arrives later through listeners.
     * Each call made in that state starts another cache read, and each read ends in its own
     * download.
     */
    public static String getTemplate() {
        String returnValue = null;
        if (template != null) {
            returnValue = template;
        } else {
            TemplateTask task = new TemplateTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TEMPLATE_FILENAME);
        }
        return returnValue;
    }

    public static String getLoopableTemplateFromKey(String key) {
        return loopables.get(key);
    }

    /**
     * Finds every double-brace placeholder, braces included, in order and with repeats kept. For
     * "<li>{{title}} {{date}}</li>" it gives ["{{title}}", "{{date}}"]. An unknown key gives an
     * empty list.
     */
    public static ArrayList<String> getParametersFromLoopable(String key) {
        String regex = "\\{\\{[^\\}]+\\}\\}";
        ArrayList<String> params = new ArrayList<>();
        String lt = loopables.get(key);
        if (lt != null) {
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(lt);
            while (m.find()) {
                String match = m.group();
                params.add(match);
            }
        }
        return params;
    }

    /**
     * For "row" this returns "{loop:row}".
     */
    public static String getLoopableInTemplate(String loopableName) {
        StringBuilder loopBuilderString = new StringBuilder("{loop:");
        loopBuilderString.append(loopableName).append("}");
        return loopBuilderString.toString();
    }

    /**
     * Reads the size once and calls the listeners in the order they were added.
     */
    private static void onStatusChange() {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            CKTemplateParserListener listener = listeners.get(i);
            listener.onTemplateStatusChange(status);
        }
    }

    /**
     * Stores the JSON text as a Java-serialized String; FileOutputStream truncates any older
     * content. Every exception is swallowed.
     */
    private static void saveTemplate(JSONObject jsonTemplate) {
        String rootDir = getRootDir();
        if (rootDir != null) {
            File outFile = new File(rootDir);
            // mkdirs returns false when the directory already exists, so isDirectory covers that
            // case.
            if (outFile.mkdirs() || outFile.isDirectory()) {
                File templateFile = new File(rootDir, TEMPLATE_FILENAME);
                try {
                    if (!templateFile.exists()) {
                        templateFile.createNewFile();
                    }
                    OutputStream fos = new BufferedOutputStream(new FileOutputStream(templateFile));
                    ObjectOutputStream out = new ObjectOutputStream(fos);
                    out.writeObject(jsonTemplate.toString());
                    out.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Uses the app's folder on external storage when it is mounted, otherwise the internal cache
     * dir. Returns null only when there is no context.
     */
    private static String getRootDir() {
        if (context == null) return null;
        Context appContext = context.getApplicationContext();
        String path;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External sdcard location
            path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" +
                    appContext.getPackageName() +
                    "/cache";
        } else {
            File internalCacheDir = appContext.getCacheDir();
            path = internalCacheDir.getAbsolutePath();
        }
        return path;
    }

    private static class TemplateResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The template object sits under the "json" key. If that key is missing, the
                // exception is ignored and nothing changes.
                parseTemplate(response.getJSONObject("json"));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Reads the cached template on the thread-pool executor and hands the text to onPostExecute.
     */
    private static class TemplateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String returnValue;
            String rootDir = getRootDir();
            File inFile = new File(rootDir, params[0]);
            // The empty default is returned for any failure, such as a missing file or an
            // unexpected class.
            returnValue = "";
            try {
                InputStream fis = new BufferedInputStream(new FileInputStream(inFile));
                ObjectInputStream in = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        // Accepts only java.lang.String in the stream; any other class or a proxy
                        // throws and yields "".
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in template cache");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces)
                            throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("unexpected proxy class in template cache");
                    }
                };
                Object cached = in.readObject();
                if (cached instanceof String) {
                    returnValue = (String) cached;
                }
                in.close();
            } catch (IOException e) {
            } catch (Exception e) {
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject ob;
            try {
                // An empty result throws JSONException here, so parsing is skipped when there was
                // no cache.
                ob = new JSONObject(result);
                parseTemplate(ob);
            } catch (JSONException e) {
            }
            // Runs whether or not the cache parsed, so a cached template is shown first and then
            // replaced by the download.
            downloadTemplate();
        }
    }
}
