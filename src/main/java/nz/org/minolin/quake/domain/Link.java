package nz.org.minolin.quake.domain;

/** A titled web page link, shown in the About list and opened in HtmlFragment */
public class Link {

    private final String title;
    private final String url;

    /**
     * Both values are stored as given, with no check for null or URL form.
     */
    public Link(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
