/*
 * Describes one related action: a path, the HTTP method to call it with, and a rel label.
 * BaseResponseVO keeps a list of these.
 */
package br.com.obnelia.ps.library.api.vo;

public class LinkVO {

    /**
     * Only these four verbs can be set; a method that is never set stays null.
     */
    public static enum Method {
        GET, POST, PUT, DELETE
    }

    private String path;

    private Method method;

    private String rel;

    public Method getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getRel() {
        return rel;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("LinkVO{");
        sb.append("path='").append(path).append('\'');
        sb.append(", method=").append(method);
        sb.append(", rel='").append(rel).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
