package br.com.obnelia.ps.library.api.vo;

/**
 * The answer of the card tokenization calls: {@code durableToken} from getDurable and
 * {@code token} (the transient token) from getToken.
 */
public class BaseDFResponseVO {

    private String durableToken;

    private String token;

    /**
     * @return the durable card token.
     */
    public String getDurableToken() {
        return durableToken;
    }

    /**
     * @return the transient card token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Tells only whether each token is present, so that logging does not write card tokens.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("BaseDFResponseVO{");
        sb.append("durableToken=").append(durableToken != null ? "****" : null);
        sb.append(", token=").append(token != null ? "****" : null);
        sb.append('}');
        return sb.toString();
    }
}
