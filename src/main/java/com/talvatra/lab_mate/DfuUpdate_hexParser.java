package com.talvatra.lab_mate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class DfuUpdate_hexParser {
	private static DfuUpdate_hexParser m_instance = null;
	private static final byte ASCII_COLON = 0x3A;  

	private DfuUpdate_hexParser()
	{}
	
	static synchronized DfuUpdate_hexParser getInstance()
	{
		if (m_instance == null)
			m_instance = new DfuUpdate_hexParser();
		return m_instance;
	}
	
	
	/**
	 * Turns hex records into strings of space-separated hex bytes, one string per pack of at least
	 * PACK_SIZE data bytes. Returns null if a line does not start with a colon, and an empty list
	 * on IOException.
	 */
	ArrayList<String> parseFile(InputStream stream, int PACK_SIZE)		
	{
		ArrayList<String> retList = new ArrayList<String>();
		
		
		ArrayList<String> temporaryRecords = new ArrayList<String>();
		
		try 
		{
			byte[] hexFileBuffer = Utils.readToEnd(stream);
			
			hexFileProperties hexLine = new hexFileProperties();
			hexLine.bArr = hexFileBuffer;
			
			StringBuilder addBuilder = new StringBuilder();
			boolean foundBaseAddress = false;
			int recDataSoFar = 0;
			
			
			while(true)
			{
				int res = hexLine.parseNextLine();
				
				if(res == hexFileProperties.PARSE_FAILED) return null;
				
				if(res == hexFileProperties.EOF) 
				{
					break;
				}
				
				// Only type 0 records are kept. Other record types are skipped.
				if(hexLine.recordType == 0)
				{
					if(!foundBaseAddress)
					{
						// Data before the first record at offset 0 is dropped; once that record is
						// found, every later data record is kept.
						foundBaseAddress = hexLine.address == 0;
					}

					if(foundBaseAddress)
					{
						//append and add to ret list for flash transmission
						recDataSoFar += hexLine.byteCount;
						
						temporaryRecords.add(hexLine.Data);
						
						// A pack closes at the first record that reaches PACK_SIZE, so it can
						// overshoot. With 16-byte records and PACK_SIZE 40, a pack holds 48 bytes.
						if(recDataSoFar >= PACK_SIZE)
						{
							//remove the trailing space
							String lastS = temporaryRecords.get(temporaryRecords.size()-1);
							temporaryRecords.set(temporaryRecords.size()-1,lastS.substring(0, lastS.length()-1));
							
							addBuilder = new StringBuilder();
							for(String rec: temporaryRecords)
							{
								addBuilder.append(rec);	
							}
							
							String add = addBuilder.toString();
							
							retList.add(add);		

							temporaryRecords.clear();
							recDataSoFar = 0;
						}
					}
					
				}
				
			
			} //while(true)
			
			// A file with fewer than PACK_SIZE data bytes returns an empty list, and this last
			// string keeps its trailing space.
			if(addBuilder.length() > 0 && !temporaryRecords.isEmpty())
			{	
				//at least one pack was built: add the remaining records

		    	StringBuilder strB = new StringBuilder();

				for(String rec: temporaryRecords)
				{
					strB.append(rec);
												
				}
				
				String lastTransmission = strB.toString();
				
				retList.add(lastTransmission);
			}
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return retList;
	}
	
	 /*
	 *  ASCII hex file format: 
	    –  Records begin with colon character
	     –  Followed by two hex digits in ASCII that represent number 
	        of data bytes in this record
	     –  Next four hex digits in ASCII represent address offset
	     –  Next two hex digits in ASCII represent the record type
	     –  The data bytes, each with value 0x00 to 0xFF, are represented 
	        as pairs of hex digits in ASCII
	     –  The last two ASCII hex digits in the record are the check sum
	 *
	 * */
 
	
	private class hexFileProperties
	{
		static final int EOF = -1;
		static final int PARSE_FAILED = -2;
		static final int HAS_MORE_DATA = 0;
		
			//general properties handled by the parsing algorithem
		
		
		int fileIndex  = 0;
		
			//line properties
	
		int address;
		String Data;
		byte byteCount;
		byte checkSum;
		byte recordType;
		
		byte b;
		
		byte[] bArr;
		
		/**
		 * Expects a two-byte line ending after the checksum, consumed as one hex pair and
		 * discarded.
		 */
		int parseNextLine()
		{
			if(fileIndex  >= bArr.length) return EOF;
			
			
			b = bArr[fileIndex++];
			
			if(b != ASCII_COLON)
				return PARSE_FAILED;
			
			byteCount = getNextHexDuo();
			
			address = (getNextHexDuo() << 8);
			
			address += getNextHexDuo();
			
			recordType  = getNextHexDuo();
			
			StringBuilder strB = new StringBuilder();
			
			for(int i=0;i < byteCount;i++) 
			{
				strB.append(Utils.byteToHex(getNextHexDuo()));
				strB.append(" ");		
			}
			
			Data = strB.toString();
			
			checkSum = getNextHexDuo();
			
			//skip the line end
			getNextHexDuo();
			
			return HAS_MORE_DATA;
		}
		
		byte getNextHexDuo()
		{
			int nib1 = charToHex(bArr[fileIndex++]);
			int nib2 = charToHex(bArr[fileIndex++]);
			
			// Returned as a signed byte, so "FF" gives -1; mask with 0xFF where 0 to 255 is
			// needed.
			return (byte) (nib1 * 16 + nib2);
		}
		
		int charToHex(byte b)
		{
			if('0' <= b && b <= '9')
			{
				return (b - 0x30);
			}
			if('a' <= b && b <= 'f')
			{
				return (10 + (b - 0x61));
			}
			if('A' <= b && b <= 'F')
			{
				return (10 + (b - 0x41));
			}
			
			return -1;
		}
	}
	
	
}
