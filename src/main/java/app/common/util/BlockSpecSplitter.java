package app.common.util;

import java.util.ArrayList;

/**
 * Block spec tokens.
 */
public class BlockSpecSplitter {

    /**
     * Splits a block spec on spaces, dropping empty tokens: "go %d.steps now" gives go, %d.steps
     * and now.
     */
    public static ArrayList<String> splitSpec(String spec) {
        ArrayList<String> tokens = new ArrayList<>();
        for (String token : spec.split(" ")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
