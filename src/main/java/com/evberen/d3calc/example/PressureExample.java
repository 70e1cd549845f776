package com.evberen.d3calc.example;

import com.evberen.d3calc.D3SystemContextJNA.D3SystemData;
import com.evberen.d3calc.PressureAPIJNA;
import com.evberen.d3calc.compute.PressureCalculator;
import com.evberen.d3calc.compute.PressureCalculatorException;

/**
 * Computes the sound pressure level along a row of receivers in front of two sources at 1 kHz.
 */
public class PressureExample {
    public static void main(String[] args) throws PressureCalculatorException {
        PressureCalculator calculator = PressureCalculator.getInstance();
        calculator.initialize();
        System.out.println("Adapter: " + calculator.getAdapterSummary());

        D3SystemData system = new D3SystemData();
        system.frequency = 1000;
        system.sources.add(new D3SystemData.Source(-0.5, 0, 0, 1));
        system.sources.add(new D3SystemData.Source(0.5, 0, 0, 1));
        for (int i = 0; i < 5; i++) {
            // i - 2 puts the receivers at x = -2, -1, 0, 1 and 2 m.
            system.receivers.add(new D3SystemData.Receiver(i - 2, 4, 0));
        }
        calculator.uploadSystemContext(system);

        PressureAPIJNA.PressureResults results = calculator.compute();
        System.out.println(results.getResultSummary());
        // The levels are copied into a Java array before freeResults, which releases the native
        // buffers.
        double[] levels = results.spl.getDoubleArray(0, results.count);
        for (int i = 0; i < results.count; i++) {
            // Each level is paired with the receiver of the same index.
            D3SystemData.Receiver r = system.receivers.get(i);
            System.out.printf("Receiver at (%.1f, %.1f, %.1f) m: %.2f dB%n", r.x(), r.y(), r.z(), levels[i]);
        }
        calculator.freeResults(results);
        calculator.cleanupPipeline();
        calculator.shutdown();
    }
}
