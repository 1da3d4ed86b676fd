/*
 * Callback that receives a TemplateParser.TemplateStatus when the template status changes.
 */
package com.ralnozo.android;

import com.ralnozo.android.lite.TemplateParser;

public interface CKTemplateParserListener {
    void onTemplateStatusChange(TemplateParser.TemplateStatus status);
}
