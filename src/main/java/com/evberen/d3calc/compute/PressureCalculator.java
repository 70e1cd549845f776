package com.evberen.d3calc.compute;

import com.evberen.d3calc.D3SystemContextJNA;
import com.evberen.d3calc.PressureAPIJNA;
import com.sun.jna.Pointer;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level wrapper for the native PressureAPI library.
 * Handles library loading, initialization, and provides a clean Java API.
 */
public class PressureCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger(PressureCalculator.class);
    private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");
    /**
     * Lazily created by getInstance; one shared instance owns both native libraries.
     */
    private static PressureCalculator instance;

    private PressureAPIJNA.PressureAPILib pressureLib;
    private D3SystemContextJNA.D3SystemProcessorLib systemLib;
    private boolean isInitialized = false;
    private D3SystemContextJNA.D3SystemData previousSystemData;
    private String cachedInfo;

    public D3SystemContextJNA.D3SystemData getPreviousSystemData() {
        return previousSystemData;
    }

    public void setPreviousSystemData(D3SystemContextJNA.D3SystemData previousSystemData) {
        this.previousSystemData = previousSystemData;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; the other methods are
     * not synchronized.
     */
    public static synchronized PressureCalculator getInstance() {
        if (instance == null) {
            instance = new PressureCalculator();
        }
        return instance;
    }

    private PressureCalculator() {
        // Don't load library in constructor - load lazily in initialize()
    }

    /**
     * The system context library is loaded before the pressure library, and unloadLibraries
     * releases them in the opposite order.
     */
    private void loadLibraries() {
        LOGGER.debug("PressureAPI Loading Native libraries...");
        long startTime = System.currentTimeMillis();
        // Load the native libraries
        this.systemLib = D3SystemContextJNA.D3SystemProcessorLib.loadLibrary();
        this.pressureLib = PressureAPIJNA.PressureAPILib.loadLibrary();
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI Native libraries loaded in {} ms", (endTime - startTime));
        LOGGER.debug("PressureAPI Loading Native libraries completed");
    }

    private void unloadLibraries() {
        LOGGER.debug("PressureAPI Unloading Native libraries...");
        long startTime = System.currentTimeMillis();
        // The flag and fields are cleared before unloading, so a failed unload still leaves the
        // calculator reporting uninitialized.
        this.isInitialized = false;
        this.pressureLib = null;
        this.systemLib = null;
        PressureAPIJNA.PressureAPILib.unloadLibrary();
        D3SystemContextJNA.D3SystemProcessorLib.unloadLibrary();
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI Native libraries unloaded in {} ms", (endTime - startTime));
        LOGGER.debug("PressureAPI Unloading Native libraries completed");
    }

    /**
     * Gets system information useful for telemetry and debugging.
     */
    private String getSystemInfo() {
        try {
            // Stays -1 when the platform MXBean is not the com.sun.management variant, and the RAM
            // line then shows -1 MB.
            long totalRamMb = -1;
            if (ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean osBean) {
                // Bytes to MB; for example 17179869184 bytes gives 16384 MB.
                totalRamMb = osBean.getTotalMemorySize() / (1024 * 1024);
            }
            long jvmMaxHeapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            return String.format(
                    "System:\n" +
                    " - OS: %s %s (%s)\n" +
                    " - CPU cores: %d\n" +
                    " - RAM: %d MB\n" +
                    " - JVM max heap: %d MB%n\n",
                    System.getProperty("os.name"),
                    System.getProperty("os.version"),
                    System.getProperty("os.arch"),
                    Runtime.getRuntime().availableProcessors(),
                    totalRamMb,
                    jvmMaxHeapMb);
        } catch (Exception e) {
            LOGGER.warn("Could not gather system info for telemetry", e);
            // An empty string keeps getInfo working, since the result is only concatenated with
            // the API info.
            return "";
        }
    }

    /**
     * Initializes the PressureAPI library.
     * This must be called before computing pressure field.
     *
     * @return true if initialization was successful
     * @throws PressureCalculatorException if initialization fails
     */
    public boolean initialize() throws PressureCalculatorException {
        // Repeat calls do nothing, which lets every public operation call initialize() first.
        if (isInitialized) {
            return true;
        }

        // Load native libraries first
        loadLibraries();

        // Initialize library
        long startTime = System.currentTimeMillis();
        int result = pressureLib.PressureAPI_Initialize();
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI library initialized in {} ms", (endTime - startTime));
        if (result != 0) {
            String error = pressureLib.PressureAPI_GetLastError();
            LOGGER.error("Failed to initialize PressureAPI library: {}", error);
            // Unloaded here, since isInitialized stays false and shutdown() will not unload them.
            unloadLibraries();
            throw new PressureCalculatorException(error);
        }

        isInitialized = true;
        LOGGER.debug("PressureAPI library initialized successfully");
        // Runs only after isInitialized is set, because getInfo returns null before that.
        LOGGER.info("\n" + getInfo());
        return true;
    }

    /**
     * Uploads system context as D3SystemData to the pipeline.
     *
     * @param systemData Pure Java system context data
     * @return true if successful
     * @throws PressureCalculatorException if the operation fails
     */
    public boolean uploadSystemContext(D3SystemContextJNA.D3SystemData systemData) throws PressureCalculatorException {
        // Always true or throws, so the false branch is never taken.
        if (!initialize()) {
            return false;
        }

        // Create opaque pointer to native D3SystemContext using D3SystemProcessorLib
        long startTime = System.currentTimeMillis();
        // The native context exists only for this call; the finally block destroys it on success
        // and on failure.
        Pointer nativeContext = systemLib.d3_create_system_context();
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[GPU-SPL] systemLib.d3_create_system_context() completed in {} ms", (endTime - startTime));
        try {
            // Convert D3SystemData to native representation.
            startTime = System.currentTimeMillis();
            // Fills nativeContext from systemData through systemLib; nothing from systemData is
            // kept after the upload.
            D3SystemContextJNA.D3SystemContext.of(systemData, nativeContext, systemLib);
            endTime = System.currentTimeMillis();
            PROFILE_LOGGER.debug("[GPU-SPL] Creating nativeContext from systemData completed in {} ms", (endTime - startTime));

            // Upload the converted, native system context to the GPU
            startTime = System.currentTimeMillis();
            // A nonzero result is a failure; the message comes from PressureAPI_GetLastError
            // before any other native call.
            int result = pressureLib.PressureAPI_SetD3SystemContext(nativeContext);
            endTime = System.currentTimeMillis();
            PROFILE_LOGGER.debug("[GPU-SPL] Uploading nativeContext to GPU completed in {} ms", (endTime - startTime));
            if (result != 0) {
                String error = pressureLib.PressureAPI_GetLastError();
                LOGGER.error("Uploading system context failed: {}", error);
                throw new PressureCalculatorException(error);
            }
            LOGGER.debug("System context uploaded to GPU successfully");
            return true;
        } finally {
            // Clean up native context using D3SystemProcessorLib
            systemLib.d3_destroy_system_context(nativeContext);
        }
    }

    /**
     * Computes the pressure field.
     * Assumes the system context has been uploaded via uploadSystemContext().
     * 
     * @return the computed pressure results
     * @throws PressureCalculatorException if the operation fails
     */
    public PressureAPIJNA.PressureResults compute() throws PressureCalculatorException {
        // As with upload, initialize() never returns false, so compute does not return null this
        // way.
        if (!initialize()) {
            return null;
        }

        // The ByReference subtype is required: freeResults only releases results of this type.
        PressureAPIJNA.PressureResults.ByReference results = new PressureAPIJNA.PressureResults.ByReference();

        LOGGER.debug("About to execute PressureAPI_Compute...");
        long startTime = System.currentTimeMillis();
        // The native side fills results, including buffers it allocates; the caller owns them and
        // must pass the object to freeResults.
        int result = pressureLib.PressureAPI_Compute(results);
        long endTime = System.currentTimeMillis();
        if (result != 0) {
            String error = pressureLib.PressureAPI_GetLastError();
            LOGGER.error("Computing pressure field failed: {}", error);
            throw new PressureCalculatorException(error);
        }
        PROFILE_LOGGER.debug("[GPU-SPL] GPU Pipeline computation completed in {} ms", (endTime - startTime));
        LOGGER.debug("Computing pressure field completed successfully");
        LOGGER.debug(results.getResultSummary());
        return results;
    }

    /**
     * Frees native-allocated pressure result buffers in PressureResults.
     * Call this after reading or copying the result data if memory is no longer needed.
     *
     * @param results PressureResults instance returned from compute()
     */
    public void freeResults(PressureAPIJNA.PressureResults results) {
        // Does nothing after shutdown (pressureLib is null) or for a plain PressureResults that
        // compute did not produce.
        if (pressureLib != null && results instanceof PressureAPIJNA.PressureResults.ByReference) {
            // Native deallocation via PressureAPI_FreeResults
            pressureLib.PressureAPI_FreeResults((PressureAPIJNA.PressureResults.ByReference)results);
        }
    }

    /**
     * Cleans up pipeline state.
     *
     * @return true if successful
     * @throws PressureCalculatorException if the operation fails
     */
    public boolean cleanupPipeline() throws PressureCalculatorException {
        // Does nothing before initialization, when pressureLib may still be null.
        if (!isInitialized) {
            return true;
        }

        long startTime = System.currentTimeMillis();
        int result = pressureLib.PressureAPI_CleanupPipeline();
        long endTime = System.currentTimeMillis();
        PROFILE_LOGGER.debug("[GPU-SPL] Pipeline cleaned up in {} ms", (endTime - startTime));
        if (result != 0) {
            String error = pressureLib.PressureAPI_GetLastError();
            LOGGER.error("Cleaning up pipeline failed: {}", error);
            throw new PressureCalculatorException(error);
        }
        LOGGER.debug("Pipeline cleaned up successfully");
        return true;
    }

    /**
     * Shuts down the pressure calculator library and unloads the native libraries.
     * After calling this method, initialize() must be called again before using the calculator.
     */
    public void shutdown() {
        // Does nothing when not initialized, so it can be called more than once.
        if (isInitialized) {
            long startTime = System.currentTimeMillis();
            pressureLib.PressureAPI_Shutdown();
            isInitialized = false;
            // Cached state is cleared so a later initialize() builds fresh info and starts with no
            // previous system data.
            previousSystemData = null;
            cachedInfo = null;
            long endTime = System.currentTimeMillis();
            PROFILE_LOGGER.debug("[GPU-SPL] PressureAPI library shut down in {} ms", (endTime - startTime));
            LOGGER.debug("PressureAPI library shutdown completed");
            unloadLibraries();
        }
    }

    /**
     * Gets information about the library status
     * 
     * @return Library info string
     */
    public String getInfo() {
        if (!isInitialized) {
            LOGGER.warn("PressureAPI not initialized, cannot get info");
            return null;
        }
        // Built once per initialization, because getSystemInfo queries the OS and the JVM.
        if (cachedInfo == null) {
            String sysInfo = getSystemInfo();
            PressureAPIJNA.Info apiInfo = pressureLib.PressureAPI_GetInfo();
            // String concatenation relies on the Info object's toString.
            cachedInfo = sysInfo + apiInfo;
        }
        return cachedInfo;
    }

    /**
     * Gets a short summary of the active GPU adapter: name, type, backend, and vendor/device IDs.
     */
    public String getAdapterSummary() {
        // Unlike getInfo, this is not cached and queries the native library on every call.
        if (!isInitialized) return null;
        PressureAPIJNA.Info info = pressureLib.PressureAPI_GetInfo();
        if (info != null && info.adapterProperties != null) {
            PressureAPIJNA.AdapterProperties a = info.adapterProperties;
            return String.format("%s | %s | %s | vendorID=%d deviceID=%d",
                a.name, a.adapterTypeName, a.backendTypeName, a.vendorID, a.deviceID);
        }
        return null;
    }

    
    /**
     * Gets the last error message from the library
     * 
     * @return Last error message
     */
    public String getLastError() {
        // Throws NullPointerException if called before initialize() or after shutdown(), since
        // pressureLib is then null.
        return pressureLib.PressureAPI_GetLastError();
    }

    /**
     * Checks if the library is currently initialized
     * 
     * @return true if initialized
     */
    public boolean isInitialized() {
        return isInitialized;
    }
}
