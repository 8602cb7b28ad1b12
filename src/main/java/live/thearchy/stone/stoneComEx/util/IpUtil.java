/*
 * Both request types go through firstForwarded, so servlet and reactive handlers pick the client
 * address by the same rule.
 */
package live.thearchy.stone.stoneComEx.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * The client IP for the error log: the first entry of X-Forwarded-For, else the remote address.
 */
public class IpUtil {
    private static final String FORWARDED_FOR = "X-Forwarded-For";

    public static String getIp(HttpServletRequest request) {
        return firstForwarded(request.getHeader(FORWARDED_FOR), request.getRemoteAddr());
    }

    public static String getIpByServerRequest(ServerRequest request) {
        // An unresolved address has no InetAddress, so its host string is used instead. A request
        // with no remote address yields an empty string.
        String remote = request.remoteAddress()
                .map(address -> address.getAddress() == null ? address.getHostString()
                        : address.getAddress().getHostAddress())
                .orElse("");
        return firstForwarded(request.headers().asHttpHeaders().getFirst(FORWARDED_FOR), remote);
    }

    private static String firstForwarded(String forwarded, String remote) {
        // For a header of "a, b" the result is "a". A null or empty header falls back to the
        // remote address.
        return StringUtil.isNotEmpty(forwarded) ? forwarded.split(",")[0].trim() : remote;
    }
}
