/*
 * Abstract base for byte-buffer decryptors that counts how many bytes have been decrypted against
 * an optional cap. A subclass records its progress through addToCurrentBytesDecrypted and asks
 * canDecryptMoreData before each byte.
 */
package com.albeBex.decryption;

public abstract class DecryptionMethod
{
	/**
	 * Cap value meaning no limit; it is also the default.
	 */
	public static final int DECRYPT_ALL_BYTES=-1;
	private int m_maxBytesToDecrypt=DECRYPT_ALL_BYTES;
	private int m_currentBytesDecrypted=0;

	public enum EnDecryptionMethod
	{
		noDecryption,
		XorRotation,
		Base64Header
	}

	public abstract void decrypt(byte[] buffer, int offset, int lengthToRead);

	public int getMaxBytesToDecrypt()
	{
		return(m_maxBytesToDecrypt);
	}
	int getAmountDecrypted()
	{
		return(m_currentBytesDecrypted);
	}
	void addToCurrentBytesDecrypted(int numSize)
	{
		m_currentBytesDecrypted+=numSize;
	}
	void setMaxBytesToDecrypt(int maxBytesToDecrypt)
	{
		m_maxBytesToDecrypt=maxBytesToDecrypt;
	}
	public abstract EnDecryptionMethod getDecryptionMethod();

	/**
	 * 
	 * @return False- max bytes to decrypt reached. True- can decrypt some more data. 
	 */
	final boolean canDecryptMoreData()
	{
		if(m_maxBytesToDecrypt==DECRYPT_ALL_BYTES)
			return(true);
		// With a cap of 4, counts 0 to 3 allow more and 4 stops; a cap of 0 allows nothing.
		return((m_currentBytesDecrypted>=m_maxBytesToDecrypt)?(false):(true));
	}
}
