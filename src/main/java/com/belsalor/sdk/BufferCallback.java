/*
 * Interface with one method for FFT bytes and one for waveform bytes.
 */
package com.belsalor.sdk;

public interface BufferCallback {
    public void onFFt(byte[] fft);

    public void onWave(byte[] buffer);
}
