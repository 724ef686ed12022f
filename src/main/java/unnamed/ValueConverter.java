package unnamed;

/**
 * Converts a user property value to the types the measurement service keeps: whole numbers as
 * Long, other numbers as Double, anything else as its String; null stays null (clears the
 * property).
 */
final class ValueConverter {

    private ValueConverter() {
    }

    static Object wrap(Object value) {
        if (value == null) {
            return null;
        }
        // Only these four whole-number types become Long. Example: Integer 5 gives 5L. Float 1.5f
        // gives 1.5. A BigInteger goes through doubleValue.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // For example, Boolean true becomes "true".
        return String.valueOf(value);
    }
}
