package com.evberen.d3calc;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * JNA binding of the native PressureAPI library, the pressure field pipeline.
 */
public class PressureAPIJNA extends JnaApi {
    /**
     * The loaded library, kept so that unloadLibrary can close it.
     */
    private static PressureAPILib library;

    /**
     * Native.load binds each method to the native function of the same name, so method names and
     * parameter types must match what the library exports.
     */
    public interface PressureAPILib extends Library {
        String LIBRARY_NAME = "PressureAPI";

        /**
         * Loads the library from lib/ under the working directory, printing troubleshooting
         * information when it cannot be loaded.
         */
        static PressureAPILib loadLibrary() {
            setLibraryPaths();
            try {
                library = Native.load(LIBRARY_NAME, PressureAPILib.class);
                return library;
            } catch (UnsatisfiedLinkError e) {
                displayTroubleShootingInfo(LIBRARY_NAME, "stubs", e);
                // Rethrown after the troubleshooting output, so callers still see the load
                // failure.
                throw e;
            }
        }

        /**
         * Closes the native library, so that the next loadLibrary loads it afresh.
         */
        static void unloadLibrary() {
            // Does nothing when no library is loaded or it was already unloaded.
            if (library != null) {
                ((Library.Handler) Proxy.getInvocationHandler(library)).getNativeLibrary().close();
                library = null;
            }
        }

        /** Returns 0 on success. */
        int PressureAPI_Initialize();

        void PressureAPI_Shutdown();

        /**
         * JNA copies the returned C string into a Java String.
         */
        String PressureAPI_GetLastError();

        Info PressureAPI_GetInfo();

        /** Copies the native system context into the pipeline; returns 0 on success. */
        int PressureAPI_SetD3SystemContext(Pointer context);

        /** Fills results with buffers allocated natively; returns 0 on success. */
        int PressureAPI_Compute(PressureResults.ByReference results);

        void PressureAPI_FreeResults(PressureResults.ByReference results);

        /** Releases the uploaded system context; returns 0 on success. */
        int PressureAPI_CleanupPipeline();
    }

    /**
     * Results of PressureAPI_Compute, one value per receiver in each buffer.
     */
    @Structure.FieldOrder({"count", "pressure", "spl"})
    public static class PressureResults extends Structure {
        // JNA lays the fields out in FieldOrder, which must match the native struct; count is a C
        // int.
        public int count;
        /** count doubles: the pressure amplitude at each receiver, in Pa. */
        public Pointer pressure;
        /** count doubles: the sound pressure level at each receiver, in dB re 20 µPa. */
        public Pointer spl;

        // JNA passes a pointer to this struct, so native code can fill it, and reads the fields
        // back after the call.
        public static class ByReference extends PressureResults implements Structure.ByReference {
        }

        /**
         * One line with the receiver count and the lowest and highest level.
         */
        public String getResultSummary() {
            // Covers empty results, including after the buffers are freed; min and max of an empty
            // stream would make getAsDouble throw.
            if (count == 0 || spl == null) {
                return "Pressure results: 0 receivers";
            }
            // Copies all count levels into a Java array in one read.
            double[] levels = spl.getDoubleArray(0, count);
            return String.format("Pressure results: %d receivers, SPL %.2f to %.2f dB", count,
                    Arrays.stream(levels).min().getAsDouble(), Arrays.stream(levels).max().getAsDouble());
        }
    }

    /**
     * Field order must match the native adapter struct; the String fields are read from C char
     * pointers.
     */
    @Structure.FieldOrder({"name", "adapterTypeName", "backendTypeName", "vendorID", "deviceID"})
    public static class AdapterProperties extends Structure {
        public String name;
        public String adapterTypeName;
        public String backendTypeName;
        public int vendorID;
        public int deviceID;

        public static class ByReference extends AdapterProperties implements Structure.ByReference {
        }
    }

    @Structure.FieldOrder({"version", "adapterProperties"})
    public static class Info extends Structure {
        public String version;
        // A pointer to the adapter struct; toString allows it to be null.
        public AdapterProperties.ByReference adapterProperties;

        /**
         * A block in the style of the system info that PressureCalculator.getInfo puts before it.
         */
        @Override
        public String toString() {
            // A null adapter prints as "null" instead of throwing.
            return "PressureAPI:\n"
                    + " - Version: " + version + "\n"
                    + " - Adapter: " + (adapterProperties == null ? null : adapterProperties.name) + "\n";
        }
    }
}
