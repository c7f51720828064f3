package fourier.milab;

public class CLogic {

	private enum ArrayTypesEnum {
		None, X, Y, MidPoints, SyncedData
	}

	public static class SensorData {
		static final float MAX_VALUE = Float.MAX_VALUE;
		static final float MIN_VALUE = -Float.MAX_VALUE;

		/**
		 * Start at the opposite extremes so the first accepted sample replaces both min and max.
		 */
		private float m_minSample = MAX_VALUE;
		private float m_maxSample = MIN_VALUE;

		float m_dataArray[] = null;
		private int m_minSampleIndex = -1;
		private int m_maxSampleIndex = -1;
		private volatile int lastDataIndexOnArray = -1;

		// constructors
		SensorData(int size) {
			lastDataIndexOnArray = -1;
			if (size > 0) {
				m_dataArray = new float[size];
			}
		}

		/**
		 * as setLastDataIndexOnArray but marks all samples above the index as
		 * deleted (MAX_VALUE)
		 * */
		public void setSamplesIndex(int get_data_array_index) {
			if (get_data_array_index >= lastDataIndexOnArray
					|| lastDataIndexOnArray <= -1) {
				return;
			}
			// Delete all samples above coordinated data set index !
			int i;
			// Example: last index 5 and target 2 mark slots 5, 4 and 3 as deleted and leave the
			// last index at 2. A target below -1 stops at -1.
			for (i = lastDataIndexOnArray; i > get_data_array_index
					&& i > -1; --i) {
				m_dataArray[i] = MAX_VALUE;
			}

			lastDataIndexOnArray = i;
		}

		boolean resize(int newSize) {
			try {
				m_dataArray = new float[newSize];
				// Old samples are dropped, but min/max values and indices keep their previous
				// values.
				lastDataIndexOnArray = -1;
			} catch (OutOfMemoryError e) {
				return false;
			}
			return true;
		}

		public float get(int index) {
			if (m_dataArray != null) {
				if (index < 0 || index >= m_dataArray.length)
					return 0;
			}
			return m_dataArray[index];
		}

		ValueChangedMinMaxEnum add_updateMinMax(float value) {

			ValueChangedMinMaxEnum addRetVal = ValueChangedMinMaxEnum.ValueDidntInfluence;

			if (add(value)) {
				// MAX_VALUE marks a deleted slot, so it is kept out of min/max, along with NaN and
				// infinities.
				if (value != MAX_VALUE && !Float.isInfinite(value)
						&& !Float.isNaN(value)) {
					if (value < m_minSample) {
						m_minSample = value;
						// This is the slot add() just wrote.
						m_minSampleIndex = lastDataIndexOnArray;
						addRetVal = ValueChangedMinMaxEnum.ValueInfluencedMin;
					}
					if (value > m_maxSample) {
						m_maxSample = value;
						m_maxSampleIndex = lastDataIndexOnArray;
						// Both limits can change at once only on the first counted sample, since
						// min and max start at opposite extremes.
						if (addRetVal == ValueChangedMinMaxEnum.ValueInfluencedMin) {
							addRetVal = ValueChangedMinMaxEnum.ValueInfluencedMinMax;
						} else {
							addRetVal = ValueChangedMinMaxEnum.ValueInfluencedMax;
						}
					}
				}

			}

			return addRetVal;
		}

		boolean add(float newData) {
			// Returns false when the array is full; it never grows.
			if (lastDataIndexOnArray + 1 < m_dataArray.length) {
				m_dataArray[++lastDataIndexOnArray] = newData;
				return true;
			}
			
			return false;
		}

		void setAt_updateMinMax(int index, float data) {
			if (data != MAX_VALUE) {
				if (data < m_minSample) {
					m_minSample = data;
				}
				if (data > m_maxSample) {
					m_maxSample = data;
				}
			}
			// Min/max are updated even for a negative index. Neither the last index nor the
			// min/max indices move.
			if (index > -1) {
				m_dataArray[(index >= m_dataArray.length) ? m_dataArray.length - 1
						: index] = data;

			}
		}

		void setMinSampleVal(float minSample) {
			m_minSample = minSample;
		}

		float getMinSampleVal() {
			return m_minSample;
		}

		int getMinSampleIndex() {
			return m_minSampleIndex;
		}

		void setMaxSampleVal(float maxSample) {
			m_maxSample = maxSample;
		}

		float getMaxSampleVal() {
			return m_maxSample;
		}

		int getMaxSampleIndex() {
			return m_maxSampleIndex;
		}

		public void setAt(int index, float data) {
			if (index > -1) {
				// clamp to the last array slot
				if (index >= m_dataArray.length) {
					index = m_dataArray.length - 1;
				}
				m_dataArray[index] = data;
				// This can lower the last index as well as raise it.
				this.lastDataIndexOnArray = index;
			}
		}

		/**
		 * sets both the min and max sample values
		 * */
		public void setMinMaxValues(float minSampleValue, float maxSampleValue) {
			m_minSample = minSampleValue;
			m_maxSample = maxSampleValue;
		}

		public void SetAtInit(int index, float data) {
			m_dataArray[index] = data;
		}

		public int getSize() {
			return (m_dataArray != null) ? m_dataArray.length : 0;
		}
		/**
		 * return the proper process data size based on last set data index
		 * */
		int getProcessedDataSize() {
			return lastDataIndexOnArray + 1;
		}

		boolean freeUnusedData(int dataSize) {
			// Only shrinks, and only to at least 2 slots. The last index is not adjusted.
			if (dataSize > 1 && dataSize < m_dataArray.length) {

				try {
					float newDataArray[] = new float[dataSize];
					System.arraycopy(m_dataArray, 0, newDataArray, 0, dataSize);
					m_dataArray = newDataArray;
					return true;
				} catch (OutOfMemoryError e) {
					return false;
				}
			}
		
			return false;
		}

		void delete() {
			// dealloc
			m_dataArray = null;

		}

		public int getLastDataIndexOnArray() {
			return lastDataIndexOnArray;
		}

		void setLastDataIndexOnArray(int indexyForSyncedArray) {
			lastDataIndexOnArray = indexyForSyncedArray;
		}

	}// end of sensor data class

}
