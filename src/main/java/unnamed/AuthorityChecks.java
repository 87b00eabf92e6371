/*
 * Tells whether a content URI authority falls under one of this app's provider authorities.
 */
package unnamed;

public final class AuthorityChecks {
    private AuthorityChecks() {
    }

    /**
     * True when authority starts with own, ignoring case.
     */
    public static boolean matches(String own, String authority) {
        return authority.regionMatches(true, 0, own, 0, own.length());
    }
}
