/*
 * Holds a secret key and a Mac set up with it, built by createSecretKey from a key file that is
 * read if it exists, or generated and written if it does not. Errors are logged and counted rather
 * than thrown; createSecretKey returns errCount and isGood tests it. The count is never reset, so
 * after one failure later calls cannot build the Mac. setTo adds another object's count into this
 * one.
 */
package com.lorsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of text strings.
 */
public class HMACCrypto 
{

	/**
	 * Constant for version string
	 */
	public static final String version_string = "$Id: HMACCrypto.java,v 1.9 2008/10/17 23:15:18 mbrown Exp $";
	
	/**
	 * The Java algorithm name to use for a HMAC.
	 */
	protected static final String _STR_HMAC_ALG_ = 
		CryptoService.FindService("Mac", "^HMAC.*MD5$");

	/**
	 * The Mac element to use.
	 */
	protected Mac mac = null;
	
	/**
	 * Null until a key is read or generated; secretKeyBytes returns null while it is.
	 */
	protected SecretKeySpec secretKey = null;
	protected int errCount = 0;

	protected HMACCrypto()
	{
	}
	
	public HMACCrypto(String file, int size)
	{
		createSecretKey(file, size);
	}
	
	/**
	 * Copies references, so both objects then share one Mac and one key object. Error counts are
	 * added, not replaced.
	 */
	protected void setTo(HMACCrypto hmacObj)
	{
		mac = hmacObj.mac;
		secretKey = hmacObj.secretKey;
		errCount += hmacObj.errCount;
	}
	
	public boolean matches(HMACCrypto hmacObj)
	{
		// An object without a Mac or key never matches, not even another such object. The key test
		// uses SecretKeySpec.equals.
		if (mac == null || secretKey == null)
		{
			return false;
		}
		return hmacObj.mac != null && mac.getAlgorithm().equals(hmacObj.mac.getAlgorithm())
			&& secretKey.equals(hmacObj.secretKey);
	}
	
	public int createSecretKey(String file, int size)
	{
     	if (file == null)
    	{
        	Logger.LogError("HMACCrypto file must be specified");
        	return ++errCount;
    	}
		File keyFile = new File(file);
		if (keyFile.exists())
		{
			// Use key file provided...
			long numBytes = keyFile.length();
			// A 16-byte file gives 128 bits. A size above zero must equal this. Otherwise only
			// 128, 256 or 1024 bits are accepted, and that value becomes the size.
			int numBits = ((int)numBytes)*8;
			if (size > 0)
			{
				if (size != numBits)
				{
					Logger.LogError(new StringBuffer().
						append("HMACCrypto  \"").
						append(file).
						append("\" is ").
						append(numBytes).
						append(" bytes long but was specified as ").
						append(size/8).
						append(" bytes long").
						toString());
					errCount++;
				}
			}
			else
			{
				switch (numBits)
				{
					case 128:
					case 256:
					case 1024:
						size = numBits;
						break;
					default:
						Logger.LogError(new StringBuffer().
							append("HMACCrypto  \"").
							append(file).
							append("\" is ").
							append(numBytes).
							append(" bytes long").
							toString());
						errCount++;
						break;
				}
			}

			// errCount includes failures from earlier calls, so an error counted before this call
			// also stops the read here.
			if (errCount > 0)
			{
				return errCount;
			}
			
			try
			{
				byte[] bytes = new byte[(int)numBytes];
				InputStream is = new FileInputStream(keyFile);
				try
				{
					int numRead = 0;
					// read may return fewer bytes than asked for, so the loop keeps filling the
					// rest of the array until it is full or read returns -1 at end of file.
					for (int offset = 0;
						offset < bytes.length &&
							(numRead=is.read(bytes, offset, bytes.length-offset)) >= 0;
						offset += numRead);
				}
				finally
				{
					is.close();
				}
				secretKey = new SecretKeySpec(bytes, "HMACMD5");
			}
			catch (Exception e)
			{
				Logger.LogError(e);
				errCount++;
			}
		}
		else
		{
			// Generate a key...
			if (size == 0)
			{
				// With no key file, a size in bits is needed to generate a key.
				Logger.LogError( 
					new StringBuffer().
						append("HMACCrypto ").
						append(size).
						append("\" attribute must be specified").
						toString() );
				return ++errCount;
			}
			try
			{
				KeyGenerator keyGenerator = CryptoService.getKeyGeneratorInstance("HMACMD5");
				keyGenerator.init(size);
				// If the generator returns a key class other than SecretKeySpec, the cast throws
				// ClassCastException, which the outer catch logs and counts.
				secretKey = (SecretKeySpec)keyGenerator.generateKey();
				Logger.LogInformative(new StringBuffer().
					append("HMACCrypto  \"").
					append(file).
					append(" being written with ").
					append(size/8).
					append(" bytes of key information").
					toString());
				try
				{
					FileOutputStream os = new FileOutputStream(keyFile);
					try
					{
						byte[] bytes = secretKeyBytes();
						os.write(bytes, 0, bytes.length);
					}
					finally
					{
						os.close();
					}
				}
				catch (Exception e)
				{
					// A failure to write the key file is logged only as informative and not
					// counted. The generated key is still used for the Mac but is not saved for
					// later runs.
					Logger.LogInformative(e);
				}
			}
			catch (Exception e)
			{
				Logger.LogError(e);
				errCount++;
			}
		}
		if (errCount == 0)
		{
			// The Mac is created only when no error has ever been counted. Its algorithm name
			// comes from CryptoService.FindService and is passed to Mac.getInstance.
			try 
			{
				mac = Mac.getInstance(_STR_HMAC_ALG_);
				mac.init(secretKey);
			}
			catch (Exception e)
			{
				Logger.LogError(e);
				errCount++;
			}
		}
		return errCount;
	}

	public byte[] secretKeyBytes()
	{
		return secretKey != null ? secretKey.getEncoded() : null;
	}
	
	public boolean isGood()
	{
		return errCount == 0;
	}
	
}
