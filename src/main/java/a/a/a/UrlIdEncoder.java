package a.a.a;

/**
 * Turns a shared-project link's key into the url_id the server looks the project up by: the
 * link carries the url_id itself.
 */
public class UrlIdEncoder {

    public static String encode(String key) {
        return key.trim();
    }
}
