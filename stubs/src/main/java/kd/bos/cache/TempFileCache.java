// Stand-in for the platform's kd.bos.cache.TempFileCache: keeps a file for download; here a file in the temp folder.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Stores the stream's bytes under the name and returns the URL to download them. */
    String saveAsFullUrl(String name, InputStream in, int timeoutSeconds);
}
