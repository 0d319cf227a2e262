/*
 * Contract that maps a URL string to a file name for caching.
 */
package com.pelvovo.smartmetro.download.xutils.cache;

public interface FileNameGenerator {
    String generate(String url);
}
