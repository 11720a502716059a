package br.com.obnelia.ps.library.api.security;

/**
 * <p> 
 * Represents an exceptions that occurs during a RSA encription operation.
 * </p>
 * 
 * @see RSACrypt
 */
public class RSACryptographyException extends RuntimeException {
	
	public RSACryptographyException() {
		super();
	}
	
	public RSACryptographyException(final String s) {
        super(s);
    }
	
	public RSACryptographyException(final String s, final Throwable throwable) {
        super(s, throwable);
    }
	
	public RSACryptographyException(final Throwable throwable) {
        super(throwable);
    }

}
