/*
 * Runs the shared PressureCalculator instance through initialization, upload, compute, freeing,
 * cleanup and shutdown, and checks the numbers it returns and the errors it raises. Each test
 * shuts the calculator down afterwards, so every test begins with it shut down.
 */
package com.evberen.d3calc.compute;

import static org.junit.jupiter.api.Assertions.*;

import com.evberen.d3calc.D3SystemContextJNA.D3SystemData;
import com.evberen.d3calc.PressureAPIJNA.PressureResults;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The calculator's jobs, run against the native stand-ins that the build puts in lib/.
 */
class PressureCalculatorTest {
    private final PressureCalculator calculator = PressureCalculator.getInstance();

    @AfterEach
    void shutdown() {
        calculator.shutdown();
    }

    /** A 1 kHz system with the given 1 Pa sources, at 0, 0, z each, and one receiver at the origin. */
    private static D3SystemData system(double... sourceZ) {
        D3SystemData data = new D3SystemData();
        data.frequency = 1000;
        for (double z : sourceZ) {
            data.sources.add(new D3SystemData.Source(0, 0, z, 1));
        }
        data.receivers.add(new D3SystemData.Receiver(0, 0, 0));
        return data;
    }

    @Test
    void initializeReportsInfo() throws PressureCalculatorException {
        assertTrue(calculator.initialize());
        assertTrue(calculator.isInitialized());
        String info = calculator.getInfo();
        assertTrue(info.contains("System:") && info.contains(" - Version: "), info);
        assertTrue(calculator.getAdapterSummary().contains("CPU stand-in"));
    }

    @Test
    void uploadComputeAndFreeResults() throws PressureCalculatorException {
        calculator.uploadSystemContext(system(2));
        PressureResults one = calculator.compute();
        assertEquals(1, one.count);
        assertEquals(0.5, one.pressure.getDouble(0), 1e-9);
        double level = one.spl.getDouble(0);
        // A source of 1 Pa at 1 m that is 2 m away gives 0.5 Pa, and 20·log10(0.5 / 20e-6) =
        // 20·log10(25000) ≈ 87.96 dB.
        assertEquals(87.96, level, 0.01);
        calculator.freeResults(one);
        // freeResults is expected to reset count to 0 and spl to null in the Java structure too.
        assertEquals(0, one.count);
        assertNull(one.spl);

        calculator.uploadSystemContext(system(2, -2));
        PressureResults two = calculator.compute();
        // Sources at z = 2 and -2 are equally far from the receiver, so their 0.5 Pa each add up
        // to 1 Pa. Doubling the pressure adds 20·log10(2) ≈ 6.02 dB.
        assertEquals(6.02, two.spl.getDouble(0) - level, 0.01);
        calculator.freeResults(two);
    }

    @Test
    void systemWithoutReceiverIsRefused() {
        D3SystemData data = system(2);
        data.receivers.clear();
        PressureCalculatorException e =
                assertThrows(PressureCalculatorException.class, () -> calculator.uploadSystemContext(data));
        // The exception carries the native library's last error text, which must not be empty.
        assertEquals(calculator.getLastError(), e.getMessage());
        assertFalse(e.getMessage().isEmpty());
    }

    @Test
    void computeAfterCleanupThrows() throws PressureCalculatorException {
        calculator.uploadSystemContext(system(2));
        assertTrue(calculator.cleanupPipeline());
        assertThrows(PressureCalculatorException.class, calculator::compute);
    }

    @Test
    void shutdownThenInitializeAgain() throws PressureCalculatorException {
        calculator.initialize();
        calculator.shutdown();
        assertFalse(calculator.isInitialized());
        // getInfo returns null while the calculator is shut down.
        assertNull(calculator.getInfo());

        // No initialize call here: upload is expected to work again after shutdown.
        calculator.uploadSystemContext(system(2));
        PressureResults results = calculator.compute();
        assertEquals(0.5, results.pressure.getDouble(0), 1e-9);
        calculator.freeResults(results);
    }
}
