// Stand-in for the platform's kd.bos.url.UrlService: there is no file server here, so an attachment's full URL is its path.
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return path;
    }
}
