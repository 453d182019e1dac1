package com.tortebex.calderio.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One widget of a page the terminal shows, with its initial text, or for a multi-tuple page its
 * attributes.
 */
public class ShowPageInfo {

    private final String widgetName;
    private final String text;
    private final Map<String, String> attrMap = new LinkedHashMap<>();

    public ShowPageInfo(String widgetName, String text) {
        this.widgetName = widgetName;
        this.text = text;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public String getText() {
        return text;
    }

    /** The widget's attributes, name to value; callers add to it. */
    public Map<String, String> getAttrMap() {
        return attrMap;
    }
}
