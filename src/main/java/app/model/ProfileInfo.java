/*
 * Immutable holder of a title, subtitle, image URL and star rating, all fixed in the constructor.
 */
package app.model;

public class ProfileInfo  {

    private final String title;
    private final String subtitle;
    private final String url;
    private final float rating;

    public ProfileInfo(String title, String subtitle, String imageUrl, float ratingStar) {
        this.title = title;
        this.subtitle = subtitle;
        // The imageUrl argument is kept as url and returned by getUrl.
        this.url = imageUrl;
        this.rating = ratingStar;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }
}
