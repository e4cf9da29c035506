/*
 * Runs seeded Gaussian noise through Denoiser, checking that processNoise fails before init and
 * after release, and that in between it cuts the noise energy by more than three quarters.
 */
package com.pi.pisource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class DenoiserTest {
    private static final int BATCH = 3840;

    /**
     * Sum of squared samples, kept in double so thousands of squares can't overflow.
     */
    private static double energy(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        return sum;
    }

    @Test
    public void suppressesWhiteNoiseUntilReleased() {
        Denoiser denoiser = new Denoiser();
        short[] batch = new short[BATCH];
        assertFalse(denoiser.processNoise(batch, BATCH));

        assertTrue(denoiser.initProccesor(16000));
        Random random = new Random(42);
        double in = 0;
        double out = 0;
        // in and out are overwritten each round, so only the 20th batch is compared, after 19
        // batches have passed through the suppressor.
        for (int n = 0; n < 20; n++) {
            for (int i = 0; i < BATCH; i++) {
                batch[i] = (short) (random.nextGaussian() * 3000);
            }
            in = energy(batch);
            assertTrue(denoiser.processNoise(batch, BATCH));
            out = energy(batch);
        }
        assertTrue("in " + in + ", out " + out, out < in / 4);

        denoiser.releaseProcessor();
        assertFalse(denoiser.processNoise(batch, BATCH));
    }
}
