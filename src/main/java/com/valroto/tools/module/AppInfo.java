/*
 * Plain mutable holder for one installed package: its package name, label, icon and four flags,
 * filled through setters. AppListFragment reads it to draw a row and to choose which dialog
 * entries to offer. The four flags are separate booleans with no checks between them, so whoever
 * fills an instance sets each one.
 */
package com.valroto.tools.module;

import android.graphics.drawable.Drawable;

/**
 * One package as Unins lists it: frozen means disabled, hidden means hidden and still disabled.
 */
public class AppInfo {
    private String packageName;
    private String name;
    private Drawable icon;
    /**
     * Decides whether the dialog offers 收藏 or 取消收藏.
     */
    private boolean collected;
    /**
     * Only non-system apps get the 移动到系统应用 entry, and uninstalling takes a different call
     * depending on this flag.
     */
    private boolean systemApp;
    private boolean frozen;
    private boolean hidden;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
