/*
 * Contract for templates that turn PrintData into printer markup text.
 */
package com.aldanor.widererp.templates;

import com.aldanor.widererp.data.PrintData;

public interface PrintTemplate {
    String renderEscPos(PrintData data);
    String renderEscPos(PrintData data, TemplateConfig config);
}
