package com.pelvovo.smartmetro.Util;

import android.content.Context;

/**
 * Resource ids by name.
 */
public class ResourceLookup {
    /** The drawable's id, 0 if there is none of that name. */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
