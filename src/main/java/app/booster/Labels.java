/*
 * Static text helpers. LANG_FLAG is fixed once at class load from the translated website text, and
 * two formatters put a zero-padded number before a name.
 */
package app.booster;

import app.util.Messages;

public class Labels {

    public static final int LANG_FLAG;

    static {
        int flag = 0;

        // 1 unless the configured website is the German one
        if (!Messages.translate("application.website").contains("/de")) {
            flag = 1;
        }

        LANG_FLAG = flag;
    }

    public static String formatIndexed(int index, String label) {
        if (label.isEmpty()) {
            label = "iTrain rules";
        }

        // Values below 10 get a leading zero, e.g. index 7 with label "A" gives "#07 A"; an empty
        // label is first replaced by fixed text.
        return String.format("#%02d %s", index, label);
    }

    public static String formatArrowed(int value, String name) {
        return String.format("→%02d← %s", value, name);
    }
}
