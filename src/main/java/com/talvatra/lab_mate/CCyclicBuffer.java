/*
 * Byte ring buffer that sits between a writer adding raw incoming bytes and a reader taking
 * fixed-size chunks out. Both sides share a read index, a write index and a byte count; the count,
 * not the index positions, tells how much data is held. Reads copy into one reusable output array,
 * so a returned chunk is valid only until the next read. Clearing resets the indices and raises a
 * flag that a consumer can poll to notice that buffered data was discarded.
 */
package com.talvatra.lab_mate;

class CCyclicBuffer
{
    private static final String TAG = "com.talvatra.lab_mate." + CCyclicBuffer.class.getSimpleName();
    private int m_CyclicBufferSize;
    private int m_ReadBufferSize;
    private byte[] m_SerialBuffer;
    private byte[] m_DataReadBuffer;
    private int m_WriteBufferIndex;
    private int m_ReadBufferIndex;
    private int m_TotalBytesInBuffer;
    private boolean isBufferedCleared;


    /**************************************************************
     * CyclicBuffer (constructor)                                 *
     **************************************************************/
    CCyclicBuffer()
    {
        // Defaults: a 2,000,000-byte ring and a 20 * 1024 = 20,480-byte output array, which caps a
        // single read.
        m_CyclicBufferSize     = 2 * 1000 * 1000;
        m_ReadBufferSize       = 20*1024;
        m_TotalBytesInBuffer   = 0;
        isBufferedCleared	   = true;
        m_SerialBuffer         = new byte[m_CyclicBufferSize];
        m_DataReadBuffer       = new byte[m_ReadBufferSize];

        clearCyclicCBuffer();
    }

    /**************************************************************
     * SetBufferSize                                              *
     **************************************************************/
    void setCyclicBufferSize(int size)
    {
        m_CyclicBufferSize = size;
        m_SerialBuffer     = new byte [m_CyclicBufferSize];
        clearCyclicCBuffer();
    }

    /**************************************************************
     * SetReadBufferSize                                          *
     **************************************************************/
    void setReadBufferSize(int size)
    {
        m_ReadBufferSize   = size;
        m_DataReadBuffer   = new byte [m_ReadBufferSize];
    }

    /**************************************************************
     * GetTotalBytesInBuffer                                      *
     **************************************************************/
    int getTotalBytesInBuffer()
    {
        return m_TotalBytesInBuffer;
    }

    /**************************************************************
     * ReadData                                                   *
     **************************************************************/
    synchronized byte[] readData (int bytesToRead)
    {
        int firstCopyLength = 0;
        int secondCopyLength = 0;

        if(bytesToRead > m_TotalBytesInBuffer)
            return null;

        if (bytesToRead <=0)
            return null;

        // Clamping happens after the availability check, so a large request succeeds with only the
        // first 20,480 bytes (by default) and leaves the rest buffered.
        if(bytesToRead > m_ReadBufferSize)
            bytesToRead = m_ReadBufferSize;

        // find how many bytes could be read until the read index reaches the end of the buffer
        if (m_WriteBufferIndex > m_ReadBufferIndex)
        {
            firstCopyLength = bytesToRead;
            System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, firstCopyLength);
            secondCopyLength = bytesToRead;
        }
        else
        {
            // Otherwise the data may run past the end of the array and wrap. For example, with a
            // size of 10, read at 8, write at 3 and 4 bytes wanted, the first copy takes 2 bytes
            // (indices 8 and 9) and the second takes 2 from index 0, leaving read at 0 + 2 = 2.
            firstCopyLength = Math.min(bytesToRead, m_CyclicBufferSize - m_ReadBufferIndex);

            if (bytesToRead > firstCopyLength)
            {
                System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, firstCopyLength);

                secondCopyLength = bytesToRead - firstCopyLength;
                m_ReadBufferIndex = 0;
                System.arraycopy(m_SerialBuffer, 0, m_DataReadBuffer, firstCopyLength, secondCopyLength);
            }
            else
            {
                // do not start over from the beginning - only one copy
                System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, bytesToRead);
                secondCopyLength = bytesToRead;
            }
        }
        m_TotalBytesInBuffer -= bytesToRead;
        // secondCopyLength holds the final advance: the full count when nothing wrapped, or the
        // wrapped part added to the index that was just reset to 0.
        m_ReadBufferIndex += secondCopyLength;

        return m_DataReadBuffer;
    }


    /**************************************************************
     * WriteData                                                  *
     **************************************************************/
    synchronized EnumCommFailedReason writeData(int inwrite, byte[] pInpData)
    {
        int secondCopyLength = 0;
        int firstCopyLength = 0;

        if(((inwrite) <= 0) || (pInpData == null))
        {
            return EnumCommFailedReason.COMM_OK;
        }

        if(pInpData.length < inwrite)
        {
            return EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_TOO_SMALL;
        }

        // not enough free space for the new data
        if(m_TotalBytesInBuffer + inwrite > m_CyclicBufferSize)
        {
            return EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_OVERRUN;
        }

        // the new data may wrap from the end of the buffer to the beginning
        if(m_ReadBufferIndex <= m_WriteBufferIndex )
        {
            // first copy until the end of the buffer
            firstCopyLength = Math.min(inwrite, m_CyclicBufferSize - m_WriteBufferIndex);
            System.arraycopy(pInpData, 0, m_SerialBuffer, m_WriteBufferIndex, firstCopyLength);

            // second copy from the beginning of the buffer
            if(inwrite > firstCopyLength)
            {
                secondCopyLength = inwrite - firstCopyLength;
                m_WriteBufferIndex = 0;
                System.arraycopy(pInpData, firstCopyLength,m_SerialBuffer, 0, secondCopyLength);
            }
            else
            {
                secondCopyLength = inwrite;
            }
        }
        else
        {
            // Read ahead of write means the free space is the single gap between them;
            // secondCopyLength is still 0 here, so the whole input is copied. The overrun check
            // above ensures it fits.
            firstCopyLength = inwrite - secondCopyLength;
            System.arraycopy(pInpData, 0, m_SerialBuffer, m_WriteBufferIndex, firstCopyLength);
            secondCopyLength = inwrite;
        }


        m_WriteBufferIndex += secondCopyLength;
        m_TotalBytesInBuffer += inwrite;

        return EnumCommFailedReason.COMM_OK;
    }

    /**************************************************************
     * ClearCyclicCBuffer                                         *
     **************************************************************/
    synchronized void clearCyclicCBuffer()
    {
        m_ReadBufferIndex      = 0;
        m_WriteBufferIndex     = 0;
        m_TotalBytesInBuffer   = 0;
        isBufferedCleared	   = true;
    }

    /**************************************************************
     * isBufferClearedSinceLastCheck                              *
     **************************************************************/
    synchronized boolean isBufferClearedSinceLastCheck(boolean resetValue)
    {
        if (true == isBufferedCleared)
        {
            if(resetValue)	isBufferedCleared = false;

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Drops both arrays; afterward reads and writes throw NullPointerException unless both setters
     * reallocate the arrays.
     */
    void  clean()
    {
        m_SerialBuffer = null;
        m_DataReadBuffer = null;
    }


}
