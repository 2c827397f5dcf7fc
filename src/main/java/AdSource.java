import java.io.IOException;

/** A source of ad banners: AdManager loads it by name and LoadTask asks it for a banner. */
public interface AdSource {

    /** The ad server's address from the JAD property hg-ad-server-url; may be null. */
    void setUrl(String url);

    /** Fetches one banner; throws IOException when there is none. */
    Object fetchAds() throws IOException;
}
