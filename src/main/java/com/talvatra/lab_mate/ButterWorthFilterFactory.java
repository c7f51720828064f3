/*
 * Builds a low-pass IIR filter as three cascaded second-order sections, one for each factor in B.
 * The factory rejects cutoffs above half the sample rate. Coefficients come from
 * tan(pi*cutoff/sampleRate), and filter() pushes each sample through the sections in order.
 */
package com.talvatra.lab_mate;

class ButterWorthFilterFactory {

	private static final double[] B = new double[] { 1.9318516526,
			Math.sqrt(2.0), 0.5176380902 };

	static ButterWorthFilter createFilter(double cutoffFreq, double sampleRate) {
		// A cutoff exactly at half the sample rate is still accepted.
		if (cutoffFreq > (sampleRate / 2))
			return null;

		return new ButterWorthFilter(cutoffFreq, sampleRate);
	}

	private static double[][] generateCoef(double cutoffFreq, double sampleRate) {
		int N = B.length;
		double[][] coef = new double[N][N];
		double c, s;

		s = Math.PI * cutoffFreq / sampleRate;

		c = Math.tan(s);

		for (int i = 0; i < N; i++) {
			double a0 = c * c;
			double tmp = c * B[i];
			double a1 = 2 * (c * c - 1);
			double a2 = (c * c - tmp + 1);
			double a = 1 + tmp + c * c;
			// The numerator gets the weights 1,2,1 scaled by c²/a, so the DC gain is (4c² - 2c² +
			// 2 - c² + cB - 1)/a = 1.
			coef[i][0] = a0 / a;
			coef[i][1] = a1 / a;
			coef[i][2] = a2 / a;
		}

		return coef;
	}

	static class ButterWorthFilter {
		private final double[][] coefficients;
		/**
		 * Row 0 holds the last three inputs, and row i+1 holds the last three outputs of section
		 * i, so the last row's first entry is the filter output.
		 */
		private double[][] angRes = new double[B.length + 1][B.length];
		private boolean isFirstInput = true;

		private ButterWorthFilter(double cutoffFreq, double sampleRate) {
			coefficients = generateCoef(cutoffFreq, sampleRate);
		}

		double filter(double input) {
			// Priming every row with the first sample starts the filter at steady state, and
			// because the DC gain is one a constant input comes straight out unchanged.
			if (isFirstInput == true) {
				for (int i = 0; i < angRes.length; i++) {
					for (int j = 0; j < B.length; j++) {
						angRes[i][j] = input;
					}
				}
				isFirstInput = false;
			} else {
				angRes[0][2] = angRes[0][1];
				angRes[0][1] = angRes[0][0];
				angRes[0][0] = input;
			}

			IIR_calc(angRes);

			return angRes[angRes.length - 1][0];
		}

		private void IIR_calc(double[][] angRes) {
			int i;
			for (i = 0; i < coefficients.length; i++) {
				double tmpRes = 0f;
				tmpRes = coefficients[i][0]
						* (angRes[i][0] + 2 * angRes[i][1] + angRes[i][2]);
				tmpRes -= coefficients[i][1] * angRes[i + 1][0];
				tmpRes -= coefficients[i][2] * angRes[i + 1][1];

				// add into next row.
				angRes[i + 1][2] = angRes[i + 1][1];
				angRes[i + 1][1] = angRes[i + 1][0];
				angRes[i + 1][0] = tmpRes;
			}
		}
	}

}
