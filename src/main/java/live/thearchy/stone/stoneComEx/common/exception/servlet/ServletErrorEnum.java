/*
 * Each constant carries a servlet request attribute name, read with getTypeName. The name given to
 * URL is the standard key a container sets before dispatching to an error page.
 */
package live.thearchy.stone.stoneComEx.common.exception.servlet;

/**
 * Servlet request attributes read by SimpleException.
 */
public enum ServletErrorEnum {
    /**
     * The original request URI of an error forward.
     */
    URL("javax.servlet.error.request_uri");

    private final String typeName;

    ServletErrorEnum(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
