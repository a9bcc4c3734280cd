/*
 * Processes blocks of 16-bit little-endian PCM in place. adjustAudioLevel scales each sample by a
 * gain, and filterFIR runs the samples through a fixed symmetric FIR filter and then applies the
 * gain. Each instance keeps the filter's recent-sample history in a circular buffer that persists
 * across calls, so consecutive blocks are filtered as one continuous stream. initialize must run
 * before the first filterFIR call to set the history position, and the instance-synchronized
 * methods keep history updates from interleaving.
 */
package com.mibevo.LmiDeviceManager;

import com.velralio.vc.Conference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LmiAudioUtil {
    private static final Logger logger = LoggerFactory.getLogger(LmiAudioUtil.class);
    // FIR filter coefficients
    private static double[] weight1 = {
        3.76557400708e-07,-4.89014177057e-06,-1.8678492056701e-05,1.9255251356128e-05,
        9.0333540988038e-05,-2.2324588267028e-05,-0.00027328078479151,-5.318165438844e-05,
        0.00063017374565702,0.00035170000106576,-0.0011772879176571,-0.0010987027899072,
        0.0018197709586422,0.0025681851314769,-0.0022926524761792,-0.0050168697879402,
        0.0021239498886544,0.0086004743783485,-0.00062297956685452,-0.013295600181094,
        -0.0031300457676928,0.018852212682968,0.010374066036073,-0.024795499676567,
        -0.02308292667474,0.030483596184309,0.045667073401743,-0.035212617453616,
        -0.093885932393889,0.038346918181003,0.31127746684001,0.46555555555556,
        0.31127746684001,0.038346918181003,-0.093885932393889,-0.035212617453616,
        0.045667073401743,0.030483596184309,-0.02308292667474,-0.024795499676567,
        0.010374066036073,0.018852212682968,-0.0031300457676928,-0.013295600181094,
        -0.00062297956685452,0.0086004743783485,0.0021239498886544,-0.0050168697879402,
        -0.0022926524761792,0.0025681851314769,0.0018197709586422,-0.0010987027899072,
        -0.0011772879176571,0.00035170000106576,0.00063017374565702,-5.318165438844e-05,
        -0.00027328078479151,-2.2324588267028e-05,9.0333540988038e-05,1.9255251356128e-05,
        -1.8678492056701e-05,-4.89014177057e-06,3.76557400708e-07
    };

    /**
     * Circular history of the last weight1.length input samples, where the slot for the newest
     * sample is inputBufferPoint modulo that length.
     */
    private double inputBuffer[] = new double[weight1.length];
    private int inputBufferPoint = 0;

    /**
     * The final slot is left unzeroed, but filterFIR writes its first sample there before reading
     * it.
     */
    public synchronized void initialize() {
        // Leaves inputBufferPoint at the last slot so the filter taps never index below zero
        for( inputBufferPoint = 0; inputBufferPoint < weight1.length -1; inputBufferPoint++ ) {
            inputBuffer[inputBufferPoint] = 0;
        }
    }

    public synchronized byte[] adjustAudioLevel(final byte[] inBuffer, float audioLevel) {
        ByteBuffer bfb =  ByteBuffer.wrap(inBuffer);
        bfb.order(ByteOrder.LITTLE_ENDIAN);
        try {
            for( int idx = 0; idx < inBuffer.length; idx += 2 ) {
                // Example: a sample of 20000 at gain 2.0 gives 40000, which is clamped to 32767
                // and written back as bytes 0xFF, 0x7F. An odd-length buffer makes the last
                // getShort throw, which is caught and logged after the earlier samples were
                // already scaled.
                int dt = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int)(bfb.getShort(idx) * audioLevel)));
                inBuffer[idx+0] = (byte)(dt & 0xff);
                // The clamped result is written back little-endian.
                inBuffer[idx+1] = (byte)((dt & 0xff00) >> 8);
            }
        } catch(IndexOutOfBoundsException e) {
            logger.warn(e.toString());
        }
        return inBuffer;
    }

    public synchronized void filterFIR(byte[] inBuffer, float audioLevel, Conference.AudioDigitalFilter digitalFilter) {
        ByteBuffer bfb =  ByteBuffer.wrap(inBuffer);
        bfb.order(ByteOrder.LITTLE_ENDIAN);
        final double[] filterCoefficient = weight1;
        try {
            for( int idx = 0; idx < inBuffer.length; idx += 2 ) {
                short dt = bfb.getShort(idx);
                inputBuffer[inputBufferPoint % filterCoefficient.length] = dt;
                double dSum = 0;
                for( int j = 0; j < filterCoefficient.length; j++ ) {
                    // Coefficient j weights the sample from j steps back. With inputBufferPoint at
                    // least 62 the index stays non-negative, whereas a call before initialize
                    // gives (0 - 1) % 63 = -1 in Java, which throws and is caught below.
                    dSum += inputBuffer[ (inputBufferPoint - j) % filterCoefficient.length] * filterCoefficient[j];
                }
                // The gain is applied after filtering, then the result is clamped to the 16-bit
                // range the same way as in adjustAudioLevel.
                int dout = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int)(dSum * audioLevel)));
                inBuffer[idx+0] = (byte)(dout & 0xff);
                inBuffer[idx+1] = (byte)((dout & 0xff00) >> 8);
                inputBufferPoint++;
            }
        } catch(IndexOutOfBoundsException e) {
            logger.warn(e.toString());
        }
    }
}
