package com.valroto.tools.module;

import android.graphics.drawable.Drawable;

/**
 * One package as Unins lists it: checked marks a non-user app, selected a frozen (disabled) one,
 * pinned a hidden one that is still disabled.
 */
public class AppInfo {
    private String packageName;
    private String name;
    private Drawable icon;
    private boolean collected;
    private boolean checked;
    private boolean selected;
    private boolean pinned;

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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
