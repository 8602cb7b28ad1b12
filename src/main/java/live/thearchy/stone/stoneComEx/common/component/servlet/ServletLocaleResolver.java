/*
 * Returning null instead of the container's default locale lets the message source's null-to-ROOT
 * rule pick the base file.
 */
package live.thearchy.stone.stoneComEx.common.component.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The request's language, from its Accept-Language header; null when it names none.
 */
public class ServletLocaleResolver {
    public Locale resolveLocale(HttpServletRequest request) {
        return request.getHeader("Accept-Language") == null ? null : request.getLocale();
    }
}
