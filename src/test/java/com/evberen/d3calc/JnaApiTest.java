/*
 * Checks that a failed PressureAPI load on macOS prints its numbered troubleshooting steps to
 * standard error in order. It points the working directory at an empty folder, fakes the OS name
 * and captures stderr, then restores all of these afterwards.
 */
package com.evberen.d3calc;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.Native;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JnaApiTest {
    @Test
    void failedLoadPrintsTroubleshootingStepsInOrderOnMacOS(@TempDir Path emptyDir) {
        // JNA reads os.name once, when its classes load, so load them before it is changed.
        assertTrue(Native.POINTER_SIZE > 0);
        String userDir = System.getProperty("user.dir");
        String osName = System.getProperty("os.name");
        String libraryPath = System.getProperty("jna.library.path");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try {
            // An empty user.dir leaves no lib/ folder to load from, so loadLibrary prints its
            // troubleshooting text and rethrows UnsatisfiedLinkError.
            System.setProperty("user.dir", emptyDir.toString());
            System.setProperty("os.name", "Mac OS X");
            System.setErr(new PrintStream(captured, true));
            assertThrows(UnsatisfiedLinkError.class, PressureAPIJNA.PressureAPILib::loadLibrary);
        } finally {
            System.setErr(err);
            System.setProperty("user.dir", userDir);
            System.setProperty("os.name", osName);
            // A property that was unset beforehand is cleared rather than set, since setProperty
            // does not accept null.
            if (libraryPath == null) {
                System.clearProperty("jna.library.path");
            } else {
                System.setProperty("jna.library.path", libraryPath);
            }
        }
        String text = captured.toString();
        // If the heading is missing, indexOf gives -1 and substring throws, failing the test.
        String steps = text.substring(text.indexOf("Troubleshooting:"));
        int one = steps.indexOf("1. Ensure PressureAPI");
        int two = steps.indexOf("2. Copy dylib");
        int three = steps.indexOf("3. Check libPressureAPI.dylib");
        // A missing step gives -1 and breaks the ordering check; the captured text is shown on
        // failure.
        assertTrue(one >= 0 && one < two && two < three, text);
    }
}
