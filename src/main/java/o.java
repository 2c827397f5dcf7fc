import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's ad client, loaded by name from AdManager. It reads the banner description from the
 * ad server (tags title, image and url, paired or self-closing) and then fetches its image.
 */
public class o implements AdSource {

    private static final String[] TAGS = {"title", "image", "url"};

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public Object fetchAds() throws IOException {
        if (url == null) {
            throw new IOException("no ad server");
        }
        Hashtable tags = HttpFetcher.parseTags(TAGS, (StringBuffer) HttpFetcher.fetch(url));
        String imageUrl = (String) tags.get("image");
        if (imageUrl == null) {
            throw new IOException("no banner");
        }
        Image image = (Image) HttpFetcher.fetchResource(imageUrl, 1);
        if (image == null) {
            throw new IOException("no banner image");
        }
        return new Banner((String) tags.get("title"), image, (String) tags.get("url"));
    }
}
