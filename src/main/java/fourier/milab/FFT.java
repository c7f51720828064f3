/*
 * Runs an in-place radix-2 complex FFT of one fixed length. The constructor checks that n is a
 * power of two. It precomputes cosine and sine tables for half that length and builds an n-point
 * Blackman window. fft bit-reverses the real (x) and imaginary (y) arrays and then runs m
 * butterfly stages using the tables. The window is only exposed through getWindow; fft does not
 * apply it.
 */
package fourier.milab;

class FFT {
    
    private int n, m;
    
    // Lookup tables.  Only need to recompute when size of FFT changes.
    private double[] cos;
    private double[] sin;
    
    private double[] window;
    
    FFT(int n) {
        this.n = n;
        // m is log2(n), truncated. For n = 1024, m = 10. For n = 1000, m = 9 and 1<<9 = 512, so
        // the check below throws.
        this.m = (int)(Math.log(n) / Math.log(2));
        
        // Make sure n is a power of 2
        if(n != (1<<m))
            throw new RuntimeException("FFT length must be power of 2");
        
        // precompute tables
        cos = new double[n/2];
        sin = new double[n/2];
    	
    	for(int i=0; i<n/2; i++) {
            // Twiddle factors e^(-2πi·k/n) for k < n/2; the negative angle makes this a forward
            // transform.
            cos[i] = Math.cos(-2*Math.PI*i/n);
            sin[i] = Math.sin(-2*Math.PI*i/n);
        }
    	
		makeWindow();
    }
    
    private void makeWindow() {
        // Make a blackman window:
        // w(n)=0.42-0.5cos{(2*PI*n)/(N-1)}+0.08cos{(4*PI*n)/(N-1)};
        window = new double[n];
        // Dividing by n-1 makes both ends zero: at i = 0, 0.42 - 0.5 + 0.08 = 0, and the same at i
        // = n-1.
        for(int i = 0; i < window.length; i++)
            window[i] = 0.42 - 0.5 * Math.cos(2*Math.PI*i/(n-1))
                         + 0.08 * Math.cos(4*Math.PI*i/(n-1));
    }
    
    public double[] getWindow() {
    	return window;
    }
    
    
    /**
     * x and y hold the real and imaginary parts, need at least n entries, and are overwritten with
     * the unscaled result.
     */
    void fft(float[] x, float[] y) {
        int i,j,k,n1,n2;
        double c,s,t1,t2;
        
        // Bit-reverse
        j = 0;
        n2 = n/2;
        // j tracks the bit-reversed index of i, and swapping only when i < j exchanges each pair
        // once. For n = 8, i = 1 swaps with 4, i = 3 with 6, and i = 2 stays.
        for(i=1; i < n - 1; i++) {
            n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 = n1/2;
            }
            j = j + n1;
            
            if (i < j) {
                t1 = x[i];
                x[i] = x[j];
                x[j] = (float)t1;
                t1 = y[i];
                y[i] = y[j];
                y[j] = (float)t1;
            }
        }
        
        // FFT
        n1 = 0;
        n2 = 1;
        
        // Each stage merges blocks of size n1 into blocks of size n2 = 2·n1. The twiddle index
        // steps by n/n2, which is 1<<(m-i-1).
        for(i=0; i < m; i++) {
            n1 = n2;
            n2 = n2 + n2;
            k = 0;
            for(j=0; j < n1; j++) {
                c = cos[k];
                s = sin[k];
                k = k + (1<<m-i-1);
                
                // Inside this loop m is the element index, not the stage count. Each butterfly
                // sets the upper element to the sum and the lower to the difference with the
                // twiddled lower value.
                for(int m = j; m < n; m += n2) {
                    t1 = c*x[m+n1] - s*y[m+n1];
                    t2 = s*x[m+n1] + c*y[m+n1];
                    x[m+n1] = x[m] - (float)t1;
                    y[m+n1] = y[m] - (float)t2;
                    x[m] = x[m] + (float)t1;
                    y[m] = y[m] + (float)t2;
                }
            }
        }
    }
}
