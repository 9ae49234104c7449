/*
 * Holds a complex sequence as two parallel double arrays, x for real parts and y for imaginary
 * parts.
 */
package com.com.fft.source;

public class Complex1D
{    
    /** 实部虚部 */
	public double[] x, y;   
}
