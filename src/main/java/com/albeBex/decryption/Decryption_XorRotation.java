package com.albeBex.decryption;

public class Decryption_XorRotation extends DecryptionMethod
{
	private final String m_key;
	private int m_indexOnKey=0;
	
	/**
	 * 
	 * @param key- Rotation key.
	 * @param amountToDecrypt- Bytes to decrypt, or if equal DecryptionMethod.DECRYPT_ALL_BYTES will decrypt all bytes.
	 */
	public Decryption_XorRotation(String key,int amountToDecrypt)
	{
		m_key=key;
		setMaxBytesToDecrypt(amountToDecrypt);
	}

	@Override
	public void decrypt(byte[] buffer, int offset, int lengthToRead)
	{
		int realLength=lengthToRead;
		
		for(int i=offset;(i<offset+realLength)&&(canDecryptMoreData()==true);i++,addToCurrentBytesDecrypted(1))
		{
			m_indexOnKey=getAmountDecrypted()%m_key.length();
			
			buffer[i]^=m_key.charAt(m_indexOnKey);
		}
	}

	@Override
	public EnDecryptionMethod getDecryptionMethod()
	{
		return(EnDecryptionMethod.XorRotation);
	}
}
