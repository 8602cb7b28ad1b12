package live.thearchy.stone.stoneComEx.util;

import java.net.InetSocketAddress;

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
        InetSocketAddress address = request.exchange().getRequest().getRemoteAddress();
        String remote = address == null ? "" : address.getHostString();
        if (address != null && address.getAddress() != null) {
            remote = address.getAddress().getHostAddress();
        }
        return firstForwarded(request.headers().asHttpHeaders().getFirst(FORWARDED_FOR), remote);
    }

    private static String firstForwarded(String forwarded, String remote) {
        return StringUtil.isNotEmpty(forwarded) ? forwarded.split(",")[0].trim() : remote;
    }
}
