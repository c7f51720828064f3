package fourier.milab;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fixed-size byte ring guarded by a ReentrantLock. Equal start and end indices mean empty. Writers
 * move only the end index and readers move only the start index.
 */
public class CCyclicBuffer
{

    /**
     * Per-instance sizes; the two-argument constructor assigns them.
     */
    private int SERIAL_BUFFER_SIZE = 500000;
    private int SMALL_BUFFER_SIZE = 1024;

    private final int shortReadSize = 2;

    Lock m_CBufferCSLock;
	
	int m_NumberOfBytes2Read;
    private byte[] m_SerialBuffer;

    private byte[] m_DataReadBuffer;
    private int m_StartSerialBufferIndex; //Data start index
    private int m_EndSerialBufferIndex; //Data end index
    //==============================================================================
    /**
     * Default constructor.
     * <p/>
     */
    public CCyclicBuffer() {
        m_CBufferCSLock = new ReentrantLock();
        m_SerialBuffer = new byte[SERIAL_BUFFER_SIZE];
        ClearCyclicCBuffer();
        m_DataReadBuffer = new byte[SMALL_BUFFER_SIZE];
    }

    public CCyclicBuffer(int mSerialBufferSize, int smallBufferSize) {
        // These assignments set the sizes for this instance only.
        SERIAL_BUFFER_SIZE = mSerialBufferSize;
        SMALL_BUFFER_SIZE = smallBufferSize;
        m_CBufferCSLock = new ReentrantLock();
        m_SerialBuffer = new byte[SERIAL_BUFFER_SIZE];
        ClearCyclicCBuffer();
        m_DataReadBuffer = new byte[SMALL_BUFFER_SIZE];
    }
    /*
*******************************************************************
*
* ReadCycliceBuffer
* __________________
*
* Description:
* 1) Reads bytesRead bytes from the cyclic buffer into the read buffer.
* 2) Returns null if the cyclic buffer does not hold enough data.
*
*******************************************************************
*/

    public byte[] ReadCycliceBuffer(int bytesRead)
    
    {
        // Every path below unlocks before returning, so any new early return must unlock too.
        m_CBufferCSLock.lock();
        int EndIndex,StartIndex;
        int i;

        EndIndex = m_EndSerialBufferIndex;
        StartIndex = m_StartSerialBufferIndex;

        // Equal indices match neither case and give null. In the wrapped case, size 500000, start
        // 499990 and end 10 hold 20 bytes.
        if(  ((EndIndex >StartIndex ) && (EndIndex - StartIndex >= bytesRead) && (bytesRead <= SMALL_BUFFER_SIZE)) ||
                ((EndIndex < StartIndex) && (SERIAL_BUFFER_SIZE-StartIndex+EndIndex  >= bytesRead) && (bytesRead <SMALL_BUFFER_SIZE) )
                )
        {
            for(i = 0; i < bytesRead; i++)
            {
                // Only the first bytesRead entries of the returned array are filled.
                m_DataReadBuffer[i] = m_SerialBuffer[m_StartSerialBufferIndex];
                m_StartSerialBufferIndex++;
                m_StartSerialBufferIndex %= SERIAL_BUFFER_SIZE;
            }
            m_CBufferCSLock.unlock();

            // This is the same internal array on every call, overwritten by the next read, so
            // callers must use or copy it first.
            return(m_DataReadBuffer);
        }
        m_CBufferCSLock.unlock();
        return(null);
    }


    /*
*******************************************************************
*
* ReadCycliceBuffer_Short
* _______________________
*
* Description:
* 1) This function is used to find the data_length which is 2 bytes long.
* 2) If the cyclic buffer holds enough data, the start index is first
*    advanced by bytesRead and then the next 2 bytes are read into the
*    read buffer.
* 3) Returns null if the cyclic buffer does not hold enough data.
*******************************************************************
*/

    public byte[] ReadCycliceBuffer_Short(int bytesRead)
    {
        m_CBufferCSLock.lock();

        int EndIndex,StartIndex;
        int i;

        EndIndex = m_EndSerialBufferIndex;
        StartIndex = m_StartSerialBufferIndex;

        // Needs the skipped bytesRead bytes plus the two short bytes. With start 0 and end 5, a
        // skip of 3 passes.
        if(  ((EndIndex >StartIndex ) && (EndIndex - StartIndex >= bytesRead + shortReadSize)) ||
                ((EndIndex < StartIndex) && ((SERIAL_BUFFER_SIZE-StartIndex + EndIndex) >= bytesRead + shortReadSize) && (shortReadSize <= SMALL_BUFFER_SIZE) )
                )
        {
            // The skipped bytes are dropped without being copied.
            m_StartSerialBufferIndex += bytesRead;
            m_StartSerialBufferIndex %= SERIAL_BUFFER_SIZE;
            for (i = 0; i < shortReadSize; i++)
            {
                m_DataReadBuffer[i] = m_SerialBuffer[m_StartSerialBufferIndex];
                m_StartSerialBufferIndex++;
                m_StartSerialBufferIndex %= SERIAL_BUFFER_SIZE;
            }
            m_CBufferCSLock.unlock();
            // The two bytes are in entries 0 and 1 of the shared read buffer.
            return(m_DataReadBuffer);
        }

    m_CBufferCSLock.unlock();
    return(null);
    }

    public static short byteToShort(byte b1, byte b2) {
        // Big-endian: b1 is the high byte. Masking stops sign extension, so 0x01,0x02 gives 258
        // and 0xFF,0xFF gives -1.
        return (short) ((b1 & 0xFF) << 8 | (b2 & 0xFF));
    }
	
    /*
        *******************************************************************
        *
        * WriteCycliceBuffer
        * ___________________
        *
        * Description:
        * 1)  writes data from input array into buffer
        *
        *******************************************************************
   */
    public void WriteCycliceBuffer(int NumberOfBytesRead, int StartInex , byte[] fSerialBuffer)
    {

        int i;

        // A non-positive count returns without taking the lock.
        if (NumberOfBytesRead <= 0)
        {
            return;
        }

        m_CBufferCSLock.lock();
        // Copies at most NumberOfBytesRead bytes from StartInex and stops at the source end or when
        // the ring is full. Start 10, count 20 and length 25 copy 15 bytes.
        for(i = StartInex; (i < NumberOfBytesRead+StartInex )  &&	(i<fSerialBuffer.length)
                && ((m_EndSerialBufferIndex + 1) % SERIAL_BUFFER_SIZE != m_StartSerialBufferIndex); i++)
        {
            //Copies a buffer into the SERIAL_CYCLE_BUFFER
            m_SerialBuffer[m_EndSerialBufferIndex] = fSerialBuffer[i];

            //Cyclic index increment and wrap around
            m_EndSerialBufferIndex++;
            m_EndSerialBufferIndex %= SERIAL_BUFFER_SIZE;

        }

        m_CBufferCSLock.unlock();

    }


    /*
    *******************************************************************
    *
    * amountOfBytesAvilable()
    * ______________________
    *
    * Description:
    * 1)  Returns the number of bytes held in the SERIAL_CYCLE_BUFFER
    *
    *******************************************************************
    */
    int amountOfBytesAvilable()
    {
        // Reads both indices under the lock.
        int start, end, bytesAvilable;

        m_CBufferCSLock.lock();
        start = m_StartSerialBufferIndex;
        end = m_EndSerialBufferIndex;
        m_CBufferCSLock.unlock();

        if( start <= end )
        {
            bytesAvilable = end - start;
        }
        else
        {
            // Wrapped data: start 499990 and end 10 in a 500000 ring give 20 bytes.
            bytesAvilable = (SERIAL_BUFFER_SIZE-start)+end;
        }

        return(bytesAvilable);
    }

    int getDataStartIndex() {
        return(m_StartSerialBufferIndex);
    }
    int getDataEndIndex() {
        return(m_EndSerialBufferIndex);
    }
    //==================================================================================================================
//
// SomethingInCycliceBufferFunction() //
//
// The function checks if there is something in the cyclic buffer //
//
//==================================================================================================================
    boolean SomethingInCycliceBufferFunction()
    {
        int EndIndex,StartIndex;


        m_CBufferCSLock.lock();


        EndIndex = m_EndSerialBufferIndex;
        StartIndex = m_StartSerialBufferIndex;

        // True once at least m_NumberOfBytes2Read bytes are held. ClearCyclicCBuffer sets that
        // threshold to 1.
        if(  ((EndIndex >StartIndex ) && (EndIndex - StartIndex >= m_NumberOfBytes2Read)) ||
                 (
                        (EndIndex < StartIndex)&&((SERIAL_BUFFER_SIZE-StartIndex+EndIndex)>=m_NumberOfBytes2Read)
                )
                )
        {
            m_CBufferCSLock.unlock();
            return(true);
        }
        else
        {
            m_CBufferCSLock.unlock();
            return(false);
        }
    }

    //============================================================================
    //
    // ClearCyclicCBuffer()
    // +++++++++++++++++++++
    //
    // Clears buffer start and end index and resets buffer
    // Data will be overwritten
    //============================================================================
    private void ClearCyclicCBuffer()
    {
        // Only the indices reset; old bytes remain in the array until overwritten.
        m_StartSerialBufferIndex = 0;
        m_EndSerialBufferIndex = 0;
        m_NumberOfBytes2Read = 1;
    }


}
