/*
 * Reports whether the JVM runs on macOS by comparing the os.name system property, ignoring case,
 * with one fixed name.
 */
package com.evberen.d3calc.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OS {
    public static final Logger LOGGER 
        = LoggerFactory.getLogger(OS.class);
    
    /**
     * The os.name property key.
     */
    private static final String OS_NAME_PROPERTY = "os.name";
    private static final String MACOSX = "Mac OS X";

    public static boolean isMacOS() {
        String os = System.getProperty(OS_NAME_PROPERTY);
        // Returns false when os.name is unset, because equalsIgnoreCase returns false for a null
        // argument.
        return MACOSX.equalsIgnoreCase(os);
    }
}
