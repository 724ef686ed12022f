/*
 * Turns one protobuf quake record into a display model whose fields are all fixed at construction,
 * including text that is already formatted: magnitude, depth, elapsed time, timestamp and a map
 * image URL. The map URL combines an icon map name derived from longitude and latitude with the
 * lowercase intensity name. Getters then map the intensity to drawables and colours, build a share
 * Bundle and build a pipe-joined marker string. Two quakes count as equal, and hash alike, by
 * publicId alone.
 */
package nz.org.minolin.quake.domain;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Date;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.location.LocationUtil;
import nz.org.minolin.quake.proto.Haz_pb;
import nz.org.minolin.quake.util.DateTimeFormatUtil;
import nz.org.minolin.quake.util.ResourceUtil;

public class Quake implements Serializable {

	/**
	 * Serial Version UID
	 */
	public static final long serialVersionUID = 2018081602L;
	private static final String QUAKE_ALERT_URL = "http://minolin.org.nz/quakes/";
	private static final String URL_MAP_IMAGE = "http://static.minolin.org.nz/maps/4/quake/xxhdpi/%s-%s.png";
	private final String publicId;
	private final String quality;
	private final String magnitudeForUi;
	private final Intensity intensity;
	private final String location;
	private final Double longitude;
	private final Double latitude;
	private final Date date;
	private final String dateForUI;
	private final String timestampForUi;
	private final String depthForUi;
	private final String imageMapUrl;
	private final String shakingLocation;
	private final boolean inNZ;


	public Quake(final Haz_pb.Quake quake) {

		this.publicId = quake.getPublicID();
		this.quality = quake.getQuality();
		// Rounds to one decimal in the default locale, so 4.67 becomes "4.7".
		this.magnitudeForUi = String.format("%.1f", quake.getMagnitude());
		this.intensity = Intensity.fromMmi(quake.getMmi());
		this.location = quake.getLocality();
		this.longitude = quake.getLongitude();
		this.latitude = quake.getLatitude();
		// The record holds whole seconds and Date takes milliseconds, so 90 becomes 90000; the
		// long literal keeps the product in long arithmetic.
		this.date = new Date(quake.getTime().getSec() * 1000L);
		// The elapsed-time text is computed once here, so it stays as it was when the object was
		// built.
		this.dateForUI = DateTimeFormatUtil.elapsedTime(this.date);
		this.timestampForUi = DateTimeFormatUtil.timestamp(this.date);
		// Rounds to whole kilometres, so 12.6 becomes "13 km".
		this.depthForUi = String.format("%.0f", quake.getDepth()) + " km";
		// Both coordinates are narrowed to float for the icon name lookup; the second placeholder
		// gets the intensity name in lowercase, so Moderate gives "moderate".
		this.imageMapUrl = String.format(URL_MAP_IMAGE, LocationUtil.quakeIconMapName(this.longitude.floatValue(),this.latitude.floatValue()), getIntensity().name().toLowerCase());
		this.shakingLocation = shakingLocationOf(this.location);
		this.inNZ = quake.getInNewzealand();
	}

	private String shakingLocationOf(String location) {
		// The shaking location is the text after the first "of" in the locality
		int index = location.indexOf("of");
		// For "10 km north of Town" this returns "Town"; it returns null when "of" is missing or
		// sits at index 0.
		if ( index > 0 && index < location.length() ) {
			return location.substring(index + 2).trim();
		} else {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares exact classes, so an instance of a subclass never equals a Quake.
		if ((obj == null) || (Quake.class != obj.getClass())) {
			return false;
		}
		Quake other = (Quake) obj;
		// Only publicId takes part, so two records of the same event with different magnitudes or
		// times count as equal.
		if (this.publicId == null) {
			if (other.publicId != null) {
				return false;
			}
		} else if (!this.publicId.equals(other.publicId)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the alert page URL
	 */
	public String getAlertUrl() {
		return Quake.QUAKE_ALERT_URL + getPublicId();
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @return the elapsed time text
	 */
	public String getDateForUi() {
		return this.dateForUI;
	}

	/**
	 * @return the depth text
	 */
	public String getDepthForUi() {
		return this.depthForUi;
	}

	/**
	 * @return the iconResource
	 */
	public int getIconResource() {
		// Weak to Extreme map to mmi_3 through mmi_8; any other intensity falls back to mmi_2.
		switch(getIntensity()) {
			case Weak:
				return R.drawable.mmi_3;
			case Light:
				return R.drawable.mmi_4;
			case Moderate:
				return R.drawable.mmi_5;
			case Strong:
				return R.drawable.mmi_6;
			case Severe:
				return R.drawable.mmi_7;
			case Extreme:
				return R.drawable.mmi_8;
			default: return R.drawable.mmi_2;
		}
	}

	public String getImageMapUrl() {
		return imageMapUrl;
	}

	/**
	 * @return the intensity
	 */
	public Intensity getIntensity() {
		return intensity;
	}

	/**
	 * @return the intensity colour
	 */
	public int getIntensityColor() {
		return getIntensity().getIntensityColor();
	}

	/**
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * @return the magnitude
	 */
	public String getMagnitudeForUi() {
		return this.magnitudeForUi;
	}

	public String getMarkerProperties() {
		// The fields always come in this order: intensity, time zone, local time, magnitude,
		// depth, locality, quality; a reader that splits on "|" relies on it.
		return getIntensity() + "|" + getTimestampTimeZone() + "|" + getTimestampForList()
				+ "|" + getMagnitudeForUi() + "|" + getDepthForUi()
				+ "|" + getLocation() + "|" + getQuality();
	}

	/**
	 * @return the id
	 */
	public String getPublicId() {
		return this.publicId;
	}

	/**
	 * @return the quality
	 */
	public String getQuality() {
		return this.quality;
	}

	/**
	 * Return the intensity followed by "near" and the shaking location if the intensity is higher than 2
	 * and the shaking location isn't null, otherwise only the intensity
	 * @return the shaking text
	 * */
	public String getShaking4UI() {
		// An intensity at or below MMI 2, or a locality with no "of", gives the intensity text
		// alone.
		if (getShakingLocation() == null || getIntensity().getMmi() <= 2) {
			return intensity.toString();
		}
		return  intensity.toString() + " near " + getShakingLocation();
	}

	public String getShakingLocation() {
		return shakingLocation;
	}

	/**
	 * @return the quake bundle to be shared
	 */
	public Bundle getShareInfo() {

		final String url_share = getAlertUrl();
		final String picture = getImageMapUrl();
		final String caption = ResourceUtil.getString(R.string.share_caption);
		// The format string receives the intensity first and the locality second.
		final String name = String.format(
				ResourceUtil.getString(R.string.share_name_format),
				getIntensity(), getLocation());
		final String description = ResourceUtil.getString(R.string.share_description);

		final Bundle params = new Bundle();
		params.putString("link", url_share);
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("picture", picture);
		params.putString("description", description);
		return params;
	}

	/**
	 * @return the local date and time text
	 */
	public String getTimestampForList() {
		// Unlike the timestamp text, this is formatted again on every call.
		return DateTimeFormatUtil.formatLocalDateTime(this.date);
	}

	/**
	 * @return the timestamp text
	 */
	public String getTimestampForUi() {
		return this.timestampForUi;
	}

	/**
	 * @return the time zone display name
	 */
	public String getTimestampTimeZone() {
		return DateTimeFormatUtil.getTimeZoneDisplayName(this.date);
	}

	public int getUiSidebarBackground() {
		// Uses the same intensity-to-level mapping as getIconResource, with a fallback background
		// for anything else.
		switch (intensity) {
			case Weak:
				return R.drawable.item_weak_background;
			case Light:
				return R.drawable.item_light_background;
			case Moderate:
				return R.drawable.item_moderate_background;
			case Strong:
				return R.drawable.item_strong_background;
			case Severe:
				return R.drawable.item_severe_background;
			case Extreme:
				return R.drawable.item_extreme_background;
			default:
				return R.drawable.item_unnoticeable_background;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, so equal quakes share a hash code.
		return this.publicId != null ? this.publicId.hashCode() : 0;
	}

	public boolean isInNZ() {
		return inNZ;
	}
}
