/*
 * Seven task priority levels: UI ones, a default, then background ones.
 */
package com.pelvovo.smartmetro.download.xutils.task;

public enum Priority {
    UI_TOP, UI_NORMAL, UI_LOW,

    DEFAULT,

    BG_TOP, BG_NORMAL, BG_LOW
}
