/*
 * Holds the names and detail text of one port and computes the display name once, in the
 * constructor, from whichever names are non-empty. getDisplayName and toString both return that
 * stored text.
 */
package nl.gallafen.communication.serial.display;

/**
 * Describes a port and builds its display name.
 */
public final class PortDescription {

    private final String fallbackName;
    private final String primaryName;
    private final String secondaryName;
    private final String detail;
    private final String displayName;

    public PortDescription(String fallbackName, String primaryName, String secondaryName, String detail) {
        this.fallbackName = fallbackName;
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.detail = detail;
        this.displayName = buildDisplayName();
    }

    private boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    private String buildDisplayName() {
        if (hasText(primaryName)) {
            if (hasText(secondaryName)) {
                int len = secondaryName.length();
                // Appends the secondary name in parentheses unless the primary name already starts
                // with it, ignoring case. "COM3" with "USB Serial" gives "COM3 (USB Serial)",
                // while "USB Serial Port" with "usb serial" stays "USB Serial Port".
                if (primaryName.length() < len || !primaryName.substring(0, len).equalsIgnoreCase(secondaryName)) {
                    return primaryName + " (" + secondaryName + ")";
                }
            }
            return primaryName;
        }
        if (hasText(fallbackName)) {
            if (hasText(secondaryName)) {
                // With no primary name, a fallback of "ttyS0" and a secondary name of "Serial"
                // give "Serial / ttyS0".
                return secondaryName + " / " + fallbackName;
            }
            return fallbackName;
        }
        if (hasText(secondaryName)) {
            return secondaryName;
        }
        return "???";
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
