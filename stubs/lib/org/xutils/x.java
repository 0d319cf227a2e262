// Replacement for xUtils3's entry point x: HTTP form posts and image loading.
package org.xutils;

public final class x {
    private static final HttpManager http = new HttpManager();
    private static final ImageManager image = new ImageManager();

    private x() {
    }

    public static HttpManager http() {
        return http;
    }

    public static ImageManager image() {
        return image;
    }
}
