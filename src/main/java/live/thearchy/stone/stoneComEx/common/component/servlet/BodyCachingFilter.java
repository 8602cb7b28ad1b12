/*
 * Servlet filter that passes the rest of the chain a caching wrapper, so body bytes consumed
 * during message conversion stay readable later.
 */
package live.thearchy.stone.stoneComEx.common.component.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * Wraps each request once in a ContentCachingRequestWrapper, so that SimpleException can log the
 * body that the controller read.
 */
public class BodyCachingFilter extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The wrapper caches only what is actually read from its stream, so a body exists
        // afterwards only if the controller consumed it. Passing the original request on would
        // cache nothing.
        chain.doFilter(new ContentCachingRequestWrapper(request), response);
    }
}
