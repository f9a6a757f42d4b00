/*
 * Scales the first numSamples 16-bit samples by 1/32767 into floats and returns the bytes that a
 * native routine computes from them.
 */
package edu.bellenor.masl.echoprint;

public class Codegen {
  public byte[] encodeSamples (short[] samples, int numSamples) {
    float[] floatSamples = new float[numSamples];
    for (int i = 0; i < numSamples; i++) {
      floatSamples[i] = samples[i] / 32767F;
    }
    return codegen(floatSamples, numSamples);
  }

    // Native methods

  native byte[] codegen(float[] floatSamples, int numsamples);
}
