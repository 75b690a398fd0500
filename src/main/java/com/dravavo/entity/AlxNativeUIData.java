/*
 * Mutable bag of ad fields filled by the caller and read by the native ad views; any field may be
 * left null or zero, and the web ad view writes a tapped link back into clickUrl.
 */
package com.dravavo.entity;

import com.dravavo.control.nativead.AlxImageImpl;

import java.util.List;

/**
 * What a native ad view renders. height is in dp.
 */
public class AlxNativeUIData {
    public String title;
    public String desc;
    public String source;
    public String html;
    public String clickUrl;
    public int height;
    public AlxImageImpl icon;
    public List<AlxImageImpl> images;
}
