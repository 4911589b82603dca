package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stream-editor style text replacement in files.
 */
public final class sed {

    private static final Log log = LogFactory.getLog(sed.class);

    private sed() {
    }

    /**
     * Writes to target the text of source with every literal occurrence of search replaced; logValue is what
     * the log shows instead of the (possibly secret) replacement. Returns the number of replacements.
     */
    public static int replaceAllNoRegEx(File source, File target, String search, String replacement, String logValue)
            throws IOException {
        String text = FileServices.readFileAsString(source);
        // An empty search counts 0 matches, so the file is copied unchanged.
        int count = StringUtils.countMatches(text, search);
        if (count > 0) {
            FileServices.setContents(target, StringUtils.replace(text, search, replacement));
        } else if (!source.equals(target)) {
            FileServices.copy(source, target);
        }
        if (log.isDebugEnabled()) {
            // The search text is logged, the replacement never; logValue takes its place.
            log.debug("Replaced " + count + " occurrence(s) of [" + search + "] with [" + logValue + "] in " + target);
        }
        return count;
    }
}
