package com.evberen.d3calc;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * JNA binding of the native D3SystemProcessor library, which builds the native system context,
 * and the plain Java system data it is built from.
 */
public class D3SystemContextJNA extends JnaApi {
    /**
     * The loaded library, kept so that unloadLibrary can close it.
     */
    private static D3SystemProcessorLib library;

    /**
     * Pure Java system context data: no JNA types, so callers can build it without the native
     * libraries.
     */
    public static class D3SystemData {
        /** Frequency in Hz. */
        public double frequency;
        /**
         * Final so the lists are filled in place rather than replaced; D3SystemContext.of reads
         * them in order.
         */
        public final List<Source> sources = new ArrayList<>();
        public final List<Receiver> receivers = new ArrayList<>();

        /** A source at x, y, z in metres, with its RMS pressure in Pa at 1 m. */
        public record Source(double x, double y, double z, double amplitude) {
        }

        /** A receiver at x, y, z in metres. */
        public record Receiver(double x, double y, double z) {
        }
    }

    /**
     * Native.load binds each method to the native function of the same name, so method names and
     * parameter types must match what the library exports.
     */
    public interface D3SystemProcessorLib extends Library {
        String LIBRARY_NAME = "D3SystemProcessor";

        /**
         * Loads the library from lib/ under the working directory, printing troubleshooting
         * information when it cannot be loaded.
         */
        static D3SystemProcessorLib loadLibrary() {
            setLibraryPaths();
            try {
                library = Native.load(LIBRARY_NAME, D3SystemProcessorLib.class);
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

        /** Returns a new, empty native context, to be released with d3_destroy_system_context. */
        Pointer d3_create_system_context();

        void d3_destroy_system_context(Pointer context);

        void d3_set_frequency(Pointer context, double hz);

        void d3_add_source(Pointer context, double x, double y, double z, double amplitude);

        void d3_add_receiver(Pointer context, double x, double y, double z);
    }

    /**
     * Converts D3SystemData to the native system context.
     */
    public static class D3SystemContext {
        /**
         * Fills the native context with the frequency, sources and receivers of data.
         */
        public static void of(D3SystemData data, Pointer context, D3SystemProcessorLib lib) {
            // Empty source or receiver lists make no add calls, so only the frequency is set.
            lib.d3_set_frequency(context, data.frequency);
            for (D3SystemData.Source s : data.sources) {
                lib.d3_add_source(context, s.x(), s.y(), s.z(), s.amplitude());
            }
            // Receivers are added in list order; PressureExample reads result i as
            // receivers.get(i).
            for (D3SystemData.Receiver r : data.receivers) {
                lib.d3_add_receiver(context, r.x(), r.y(), r.z());
            }
        }
    }
}
