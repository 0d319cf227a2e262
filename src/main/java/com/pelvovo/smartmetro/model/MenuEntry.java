/*
 * Menu item description built by one of three constructors and read only through getters; it
 * carries display text, an icon resource id, a sort order, an optional Intent, an enabled flag and
 * a tag.
 */
package com.pelvovo.smartmetro.model;

import android.content.Intent;

public class MenuEntry
{
    private String name;
    private String title;
    private int iconRes;
    private int order;
    /**
     * No constructor or method changes level or visible, so getLevel always returns 0 and
     * isVisible always returns false.
     */
    private int level = 0;
    private Intent intent;
    private boolean enabled = false;
    private boolean visible = false;
    private String tag;

    /**
     * The single text argument is stored as name, not title, so getTitle returns null for items
     * built this way; order stays 0 and intent and tag stay null.
     */
    public MenuEntry(String title, int iconRes)
    {
        this.name = title;
        this.iconRes = iconRes;
    }

    /**
     * enabled keeps its default false here; the seven-argument overload is the only way to set it.
     */
    public MenuEntry(String title, String sub, int iconRes, int order, Intent intent, String tag)
    {
        this.name = title;
        this.title = sub;
        this.iconRes = iconRes;
        this.order = order;
        this.intent = intent;
        this.tag = tag;
    }

    public MenuEntry(String title, String sub, int iconRes, int order, Intent intent, boolean enabled, String tag)
    {
        this.name = title;
        this.title = sub;
        this.iconRes = iconRes;
        this.order = order;
        this.intent = intent;
        this.enabled = enabled;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getOrder() {
        return order;
    }

    public int getLevel() {
        return level;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isVisible() {
        return visible;
    }
}
