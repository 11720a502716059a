package br.com.obnelia.ps.library.api.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * <p>
 * RSACrypt executes some cryptography operations using RSA algorithm.
 * </p>
 */
public class RSACrypt {
	
	/**
	 * Algorithm used to encrypt card data.
	 */
	public static final String ASYMMETRIC_ALGORITHM = "RSA";
	
	/**
	 * Padding used to encrypt card data.
	 */
	public static final String ASYMMETRIC_ALGORITHM_PADDING = "RSA/ECB/PKCS1Padding";
	
	public RSACrypt() {}
	
	/**
	 * Crypt input bytes array using the given key and using RSA algorithm.
	 * 
	 * @param  cryptMode. <code>Cipher.ENCRYPT_MODE</code> to encrypt or <code>Cipher.DECRYPT_MODE</code> to decrypt.
	 * @param key
	 * @param inputBytes
	 * @return crypted input data bytes array
	 */
	private byte[] executeCipherOperation(int cryptMode, Key key, byte[] inputBytes) {
		try {
			final Cipher cipher = Cipher.getInstance(ASYMMETRIC_ALGORITHM_PADDING);
			cipher.init(cryptMode, key);
			return cipher.doFinal(inputBytes);
			
		} catch (InvalidKeyException e) {
			throw new RSACryptographyException(e);
			
		} catch (NoSuchAlgorithmException e) {
			throw new RSACryptographyException(e);
		
		} catch (NoSuchPaddingException e) {
			throw new RSACryptographyException(e);
			
		} catch (IllegalBlockSizeException e) {
			throw new RSACryptographyException(e);
			
		} catch (BadPaddingException e) {
			throw new RSACryptographyException(e);
		}
	}
	
	/**
	 * Retrieve public key from the hexadecimal modulus and exponent.
	 * 
	 * @return public key.
	 */
	private PublicKey retrievePublicKey(String modulusN, String publicExponentE) {
		try {
			return KeyFactory.getInstance(ASYMMETRIC_ALGORITHM).generatePublic(new RSAPublicKeySpec(new BigInteger(modulusN, 16), new BigInteger(publicExponentE, 16)));
		
		} catch (NoSuchAlgorithmException e) {
			throw new RSACryptographyException(e);
		
		} catch (InvalidKeySpecException e) {
			throw new RSACryptographyException(e);
		}
	}
	
	/**
	 * Encrypt the given data with the RSA public key built from the given modulus and exponent.
	 * 
	 * @param plainData is the data to be encripted.
	 * @param modulus Modulus in hexadecimal.
     * @param exponent Exponent in hexadecimal.
	 * @return {@code plainData} encrypted, in hexadecimal.
	 */
	public String encrypt(final String plainData, final String modulus, final String exponent) {
		
		if(plainData == null || plainData.trim().length() == 0) {
			throw new IllegalArgumentException("plainData can not be null.");
		}
		
		final PublicKey pubKey = retrievePublicKey(modulus, exponent);
		final byte[] charactersAsBytes = plainData.getBytes();
		final byte[] encryptedCharactersAsBytes = executeCipherOperation(Cipher.ENCRYPT_MODE, pubKey, charactersAsBytes);
		
		return HexBytesTranslator.toHex(encryptedCharactersAsBytes);
    }
	
}
