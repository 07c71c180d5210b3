package torsalor.core.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small parsing helpers for style values and tag lines.
 */
public class TorsalorUtilities {
	
	// name="value", name='value' or name=value, the bare value ending at white space or '>'
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	
	/**
	 * The whole number in value, trimmed; defaultValue when value is null or holds no number.
	 */
	public static int getInt(String value, int defaultValue) {
		if (value == null) return defaultValue;
		try {
			// Only whole numbers in int range parse. "12px", "1.5" and "3000000000" all give
			// defaultValue.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * The value of the attribute name, in any case, in a tag line such as
	 * {@code <img src="cover.png" width="100px">}; null when the tag has no such attribute.
	 */
	public static String getAttribute(String tag, String name) {
		final Matcher matcher = ATTRIBUTE.matcher(tag);
		while (matcher.find()) {
			// Names are compared ignoring case, and the first matching attribute wins.
			if (matcher.group(1).equalsIgnoreCase(name)) {
				for (int i = 2; i <= 4; i++) {
					// Quotes are dropped from the value, and an empty quoted value gives "", not
					// null.
					if (matcher.group(i) != null) return matcher.group(i);
				}
			}
		}
		return null;
	}
	
}
