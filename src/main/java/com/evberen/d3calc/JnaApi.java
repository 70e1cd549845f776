package com.evberen.d3calc;

import com.evberen.d3calc.utils.OS;

/**
 * Shared helpers for the JNA bindings.
 */
public abstract class JnaApi {
    /**
     * Sets jna.library.path to "<user.dir><separator>lib", replacing any previous value, so it
     * only takes effect if called before a JNA library is loaded.
     */
    static void setLibraryPaths() {
        // Point JNA at the lib folder under the working directory
        String libPath = System.getProperty("user.dir") + System.getProperty("file.separator") + "lib";
        System.out.println("Using new setting for jna.library.path: " + libPath);
        System.setProperty("jna.library.path", libPath);
    }

    /**
     * Displays troubleshooting information when a library fails to load.
     *
     * @param libName Name of the library
     * @param directory Name of the directory containing the library source
     * @param e The exception that occurred during loading
     */
    static void displayTroubleShootingInfo(String libName, String directory, Throwable e) {
        System.err.println("Failed to load " + libName + " library:");
        System.err.println("  Current directory: " + System.getProperty("user.dir"));
        System.err.println("  jna.library.path: " + System.getProperty("jna.library.path"));
        System.err.println("  Error: " + e.getMessage());
        System.err.println();
        System.err.println("Troubleshooting:");
        // The build step names a path relative to the library source folder, so "directory" must
        // be that folder's name.
        System.err.println("1. Ensure " + libName + " native library is built: cd ../../misc/" + directory + " && cmake --build build --config Release");
        if (OS.isMacOS()) {
            System.err.println("2. Copy dylib to d3 folder: cp build/Release/lib" + libName + ".dylib ../../display3/d3/lib/");
            System.err.println("3. Check lib" + libName + ".dylib is built for x86_64 architecture: file build/Release/lib" + libName + ".dylib");
        } else {
            System.err.println("2. Copy DLL to d3 folder: copy build/Release/" + libName + ".dll ../../display3/d3/lib/");
        }
    }
}
