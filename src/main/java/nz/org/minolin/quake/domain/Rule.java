/*
 * Models a notification rule and converts it to and from the tag strings it is stored as. A quake
 * rule is either an intensity with a location, whose tag holds "@", or a magnitude with a depth,
 * whose tag holds "_"; VAB and news rules are told apart only by ruleType and use the tags "val"
 * and "news". decode parses a single tag, and for coordinate locations it reads or writes the
 * local location table through AppDB, so decoding can insert rows. encode reverses the parsing,
 * updateRuleTags encodes a list and stores near-my-location rows, and delete keeps the tag and the
 * location rows in step.
 */
package nz.org.minolin.quake.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.org.minolin.quake.R;
import nz.org.minolin.quake.enums.Depth;
import nz.org.minolin.quake.enums.Intensity;
import nz.org.minolin.quake.enums.Magnitude;
import nz.org.minolin.quake.sqlite.AppDB;
import nz.org.minolin.quake.util.ResourceUtil;

public class Rule extends UATag<Rule> implements Serializable {
	public static final int RULE_TYPE_QUAKES = 0;
	public static final int RULE_TYPE_VAB = 1;
	public static final int RULE_TYPE_NEWS = 2;

	/**
	 * Serial Version UID
	 */
	public static final long serialVersionUID = 2018081603L;
	private static final String PREF_CUSTOM_LOCATION_KEY = Rule.class.getName();
	/**
	 * Not final because the Rule(int) constructor overwrites it after the private constructor has
	 * set it to RULE_TYPE_QUAKES.
	 */
	private int ruleType;


	private final Intensity intensity;
	private final RuleLocation ruleLocation;
	private final Magnitude magnitude;
	private final Depth depth;

	public Rule(Magnitude magnitude, Depth depth) {
		this(null, null, magnitude, depth);
	}

	public Rule(final Intensity intensity, final String ruleTag, final String locationName) {
		// Builds the tag from the lowercase intensity name, so Strong with "x" gives "strong@x";
		// intensity must not be null.
		this(intensity, new RuleLocation(intensity.name().toLowerCase() + "@" + ruleTag, locationName), null, null);
	}

	public Rule(int ruleType) {
		// Resolves to the magnitude and depth constructor, leaving all four rule fields null.
		this(null, null);
		this.ruleType = ruleType;
	}

	private Rule(final Intensity intensity, final RuleLocation ruleLocation, final Magnitude magnitude, final Depth depth) {
		this.intensity = intensity;
		this.ruleLocation = ruleLocation;
		this.magnitude = magnitude;
		this.depth = depth;
		this.ruleType  = RULE_TYPE_QUAKES;
	}

	/**
	 * Decode a single UA tag into its notification rules
	 *
	 * @return the rules
	 */
	public static List<Rule> decode(final String ruleStr, final boolean getCustomLocationRules) {
		final List<Rule> rules = new ArrayList<Rule>();
		// Only with this flag are "val" and "news" recognised; without it, "val" has no "@",
		// splits on "_" into a single part and gives an empty list.
		if (getCustomLocationRules) {
			if (decodeNewsVabRule(rules, ruleStr)) {
				return rules;
			}
		}
		String split;
		boolean isIntensityTag = true;
		// Contains @, means a intensity location rule. Contains _ means a magnitude depth rule.
		if (ruleStr.contains("@")) {
			split = "@";
		} else {
			split = "_";
			isIntensityTag = false;
		}
		String[] values = ruleStr.split(split);
		// A tag that yields fewer than two parts gives no rules.
		if (values.length > 1) {
			String firstPart = values[0];
			String secondPart = values[1];
			if (isIntensityTag) {
				// Passes the whole tag along so the location table can be searched by it.
				decodeIntensityLocationRules(rules, ruleStr, firstPart, secondPart);
			} else {
				Magnitude magnitude = Magnitude.fromUATag(firstPart);
				Depth depth = Depth.fromUATag(secondPart);
				// An unknown magnitude or depth part is dropped without any error.
				if (magnitude != null && depth != null) {
					rules.add(new Rule(magnitude, depth));
				}
			}
		}
		return rules;
	}

	private static String decodeDefinedLocation(final String locationValue) {
		// Underscores stand for spaces in tags, so "a_b" is looked up as "a b".
		return LocationMap.findDefinedLocation(locationValue.replaceAll("_", " "));
	}

	private static void decodeIntensityLocationRules(final List<Rule> rules, final String ruleTag, final String intensityTag,
													 final String locationTag) {
		Intensity intensity = Intensity.fromUATag(intensityTag);
		// Search local Location DB first
		if (isNearMyLocationOrCustomLocation(locationTag)) {
			// Load Rules from local DB first by the ruleTag
			List<RuleLocation> locations = AppDB.getSingleton().getRuleLocations(ruleTag);
			// One tag can be stored under several location names, and each stored name becomes its
			// own Rule.
			if (locations != null && !locations.isEmpty()) {
				for (RuleLocation location : locations) {
					rules.add(new Rule(intensity, locationTag, location.getLocationName()));
				}
			} else if (AppDB.getSingleton().getNumRuleLocations4Name(ResourceUtil.getString(R.string.near_my_location)) < 1) {
				// only save if there are not near my location rule already
				Rule newRule = new Rule(intensity, locationTag, ResourceUtil.getString(R.string.near_my_location));
				// the rule is only added once its location is saved into the locations table
				if (AppDB.getSingleton().saveRuleLocation(newRule.getRuleLocation())) {
					rules.add(newRule);
				}
			}
		} else {
			// decode defined locations
			String name = decodeDefinedLocation(locationTag);
			// A place name not found in the defined locations yields no rule.
			if (name != null) {
				rules.add(new Rule(intensity, locationTag, name));
			}
		}
	}


	private static boolean decodeNewsVabRule(List<Rule> rules, String ruleTag) {
		if ("val".equals(ruleTag)) {
			// Adds the shared UATag instances rather than creating new rules.
			rules.add(UATag.UA_RULE_VAB);
			return true;
		} else if ("news".equals(ruleTag)) {
			rules.add(UATag.UA_RULE_NEWS);
			return true;
		} else {
			return false;
		}
	}

	/**
	 *  Statically get complete list of notification rules for retrieved from UA and user's Custom Locations
	 * @return the rules
	 */
	public static List<Rule> getAllNotificationRules(boolean getCustomLocationRules) {
		// Each decode may save a near-my-location row, so this call can write to the database.
		Set<String> tags = UATag.getAllUATags();
		// The size is only an initial capacity, since one tag can decode to several rules or to
		// none.
		List<Rule> allRules = new ArrayList<Rule>(tags.size());
		for (String ruleStr: tags) {
			List<Rule> rs = Rule.decode(ruleStr, getCustomLocationRules);
			if (rs != null && !rs.isEmpty())
				allRules.addAll(rs);
		}
		return allRules;
	}

	/** has Near My Location Rule: TRUE
	 *  otherwise FALSE
	 */
	public static boolean hasNearMyLocationRule() {
		// Passing false leaves "val" and "news" tags out, so they can never count here.
		final List<Rule> rules = Rule.getAllNotificationRules(false);
		for (final Rule rule : rules) {
			if (rule.isNearMyLocation()) {
				return true;
			}
		}
		return false;
	}

	private static Boolean isNearMyLocationOrCustomLocation(String ruleTag) {
		return ruleTag.matches(RuleLocation.REGEX_CUSTOM_LOCATION_TAG);
	}

	public static Set<String> updateRuleTags(final List<Rule> rules) {
		// Rules that encode to the same tag, such as two names stored under one coordinate tag,
		// collapse into one entry.
		Set<String> ruleTags = new HashSet<String>(rules.size());
		for (final Rule rule : rules) {
			String ruleTag = rule.encode();
			if (ruleTag != null ) {
				ruleTags.add(ruleTag);
				if (rule.isNearMyLocation()) {
					// Only near-my-location rows are written back; other custom locations are not
					// updated here.
					AppDB.getSingleton().updateRuleLocation(rule.getRuleLocation());
				}
			}
		}
		return ruleTags;
	}

	@Override
	public void delete() {
		if (ruleLocation != null && ruleLocation.isNearOrCustomLocation()) {
			// The count is taken before this row is deleted, so 1 means this is the last location
			// row for the tag and only then does the superclass delete run.
			if (AppDB.getSingleton().getNumRuleLocations(ruleLocation.getRuleTag()) == 1) {
				super.delete();
			}
			AppDB.getSingleton().deleteRuleLocation(ruleLocation);
		} else {
			super.delete();
		}
	}

	/**
	 * This converts a Tag to its encoded String
	 */
	@Override
	public String encode() {
		// ruleType is checked first because VAB and news rules have every other field null.
		if (isVabRule()) {
			return "val";
		} else if (isNewsRule()) {
			return "news";
		} else if (this.intensity == null) {
			if (this.magnitude == null || this.depth == null) {
				return null;
			}
			String magnitude = this.magnitude.name();
			String depth = this.depth.name();
			if (magnitude == null || depth == null) {
				return null;
			}
			// Magnitude X with depth Y gives "x_y", which decode splits on "_".
			return (magnitude + "_" + depth).toLowerCase();
		} else if (ruleLocation != null) {
			return ruleLocation.encode();
		} else {
			return null;
		}
	}

	/**
	 * Casts without a type check, so comparing to a non-Rule throws ClassCastException.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		Rule rule = (Rule) obj;
		return ruleType == rule.ruleType && depth == rule.depth && intensity == rule.intensity &&
				(ruleLocation == null ? rule.ruleLocation == null : ruleLocation.equals(rule.ruleLocation)) &&
				magnitude == rule.magnitude;
	}

	public Depth getDepth() {
		return depth;
	}

	/**
	 * @return the intensity
	 */
	public Intensity getIntensity() {
		return this.intensity;
	}

	public RuleLocation getLocation() {
		return this.ruleLocation;
	}

	public Magnitude getMagnitude() {
		return this.magnitude;
	}

	public RuleLocation getRuleLocation() {
		return ruleLocation;
	}

	public String getUiSubtitle() {
		if (intensity != null) {
			// A non-null intensity marks an intensity rule, which always has a location; the else
			// branch expects magnitude and depth to be set.
			return this.ruleLocation.getDisplayName();
		} else {
			return this.depth.getInfo();
		}
	}

	public String getUiTitle() {
		if (intensity != null) {
			return this.intensity.getInfo();
		} else {
			return this.magnitude.getInfo();
		}
	}

	@Override
	public int hashCode() {
		// ruleType is left out, so VAB and news rules both hash to 0; that still agrees with
		// equals.
		int result = intensity != null ? intensity.hashCode() : 0;
		result = 31 * result + (ruleLocation != null ? ruleLocation.hashCode() : 0);
		result = 31 * result + (magnitude != null ? magnitude.hashCode() : 0);
		result = 31 * result + (depth != null ? depth.hashCode() : 0);
		return result;
	}

	public boolean isNearMyLocation() {
		return ruleLocation != null && ruleLocation.isNearMyLocation();
	}

	public boolean isNewsRule() {
		return ruleType==RULE_TYPE_NEWS;
	}

	public boolean isVabRule() {
		return ruleType==RULE_TYPE_VAB;
	}

	public void saveCustomLocation() {
		if (ruleLocation != null)
			ruleLocation.saveCustomLocation();
	}

	@Override
	public String toString() {
		// Returns null for any rule that encode cannot express.
		return encode();
	}
}
