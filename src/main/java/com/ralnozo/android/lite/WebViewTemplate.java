package com.ralnozo.android.lite;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides a simple method for building WebView templates by providing them with their HTML file. A
 * directive can be assigned a value using an assign function, and finally using parse we can place
 * the values inside the template and return them as a string.
 */
public class WebViewTemplate {

    private String template;
    private HashMap<String, String> map;

    /**
     * @param resourceId The reference to the html file inside raw.
     */
    public WebViewTemplate(Context context, int resourceId) {
        try {
            InputStream instream = context.getApplicationContext().getResources().openRawResource(resourceId);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader bufferreader = new BufferedReader(inputreader);
            String line;
            template = "";
            while ((line = bufferreader.readLine()) != null) {
                template += line + "\n";
            }
            instream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        map = new HashMap<>();
    }

    public WebViewTemplate(String html) {
        template = html;
        map = new HashMap<>();
    }

    public void assign(String key, String value) {
        map.put(key, value);
    }

    /**
     * @return returns the html template with the directives replaced with their assigned values
     */
    public String parse() {
        String t = template;
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            t = t.replace(pairs.getKey(), pairs.getValue());
        }
        return t;
    }

}
