/*
 * Holds one news story: its title, publication time and link. It is built either directly or from
 * a Haz_pb.Story message, and is serialisable.
 */
package nz.org.minolin.quake.domain;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.DateTimeFormatUtil;

/** A representation of a news story */
public class Story implements Serializable {

    public static final long serialVersionUID = 2018081701L;
    private final String title;
    private final Date published;
    private final String link;

    /**
     * Not used; getPublished returns elapsed time instead.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

    public Story(String title, Date published, String link) {
        this.title = title;
        this.link = link;
        this.published = published;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns the time elapsed since publication, as text from DateTimeFormatUtil.elapsedTime, not
     * the date itself; getPublishedDate gives the raw Date.
     */
    public String getPublished() {
        return DateTimeFormatUtil.elapsedTime(published);
    }
    public Date getPublishedDate() {
        return published;
    }

    public String getTitle() {
        return title;
    }

    public Story(Haz_pb.Story story) {
        // The protobuf time is in seconds, and multiplying by 1000L turns it into the long
        // milliseconds Date expects, e.g. 1500000000 s becomes 1500000000000 ms.
        this(story.getTitle(), new Date(story.getPublished().getSec() * 1000L), story.getLink());
    }


}
