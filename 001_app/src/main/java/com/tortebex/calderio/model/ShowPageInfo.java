package com.tortebex.calderio.model;

/**
 * One widget of a page the terminal shows, with its initial text.
 */
public class ShowPageInfo {

    private final String widgetName;
    private final String text;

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
}
