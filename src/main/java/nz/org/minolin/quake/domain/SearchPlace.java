/*
 * A named place with latitude and longitude, serialized by hand as two primitive doubles followed
 * by the name.
 */
package nz.org.minolin.quake.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SearchPlace implements Serializable {

    /**
	 * Serial Version UID
	 */
	public static final long serialVersionUID = 2018081605L;

    public Double latitude;

    public Double longitude;

    public String name;

    public SearchPlace(final Double latitude, final Double longitude, final String name){
        this.latitude=latitude;
        this.longitude=longitude;
        this.name=name;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Must read in the same order writeObject writes: latitude, longitude, name.
        latitude = ois.readDouble();
        longitude = ois.readDouble();

        name = (String) ois.readObject();

    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // writeDouble takes a primitive, so latitude and longitude must be non-null when the
        // object is written.
        out.writeDouble(latitude);
        out.writeDouble(longitude);

        out.writeObject(name);
    }
}
