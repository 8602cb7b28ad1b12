/*
 * Registers one message source, then the error handlers for whichever web stack is detected. Only
 * one nested configuration is active in an application. Ordering before
 * MessageSourceAutoConfiguration lets this bean claim the messageSource name, so Boot's own
 * message source backs off. Ordering before ErrorWebFluxAutoConfiguration defines the reactive
 * handlers before that configuration evaluates its conditions.
 */
package live.thearchy.stone.stoneComEx.common.config;

import java.util.Locale;

import live.thearchy.stone.stoneComEx.common.component.servlet.BodyCachingFilter;
import live.thearchy.stone.stoneComEx.common.component.servlet.ServletLocaleResolver;
import live.thearchy.stone.stoneComEx.common.exception.server.OtherFluxErrorController;
import live.thearchy.stone.stoneComEx.common.exception.server.SimpleFluxException;
import live.thearchy.stone.stoneComEx.common.exception.servlet.SimpleException;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication.Type;
import org.springframework.boot.autoconfigure.context.MessageSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.error.ErrorWebFluxAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Joins the error handlers to a Spring Boot web application: SimpleException under Spring MVC,
 * SimpleFluxException and OtherFluxErrorController under WebFlux.
 */
@Configuration
@AutoConfigureBefore({MessageSourceAutoConfiguration.class, ErrorWebFluxAutoConfiguration.class})
public class StoneComExAutoConfiguration {

    /**
     * The library's messages, then the application's own classpath:messages files. A request
     * that names no language, or one with no file of its own, gets the default file.
     */
    @Bean
    public ReloadableResourceBundleMessageSource messageSource() {
        // The anonymous subclass maps a null locale to Locale.ROOT, and ROOT resolves only the
        // base file with no language suffix. ServletLocaleResolver returns null when there is no
        // header.
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource() {
            @Override
            protected String getMessageInternal(String code, Object[] args, Locale locale) {
                return super.getMessageInternal(code, args, locale == null ? Locale.ROOT : locale);
            }
        };
        // Basenames are searched in order, so a code defined in both sets of files resolves from
        // the stoneComEx file.
        messageSource.setBasenames("classpath:stoneComEx", "classpath:messages");
        messageSource.setDefaultEncoding("UTF-8");
        // Without this, a language with no file, say fr, would fall back to the JVM locale's file
        // instead of the base file, and the results would depend on the host machine.
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }

    // Boot registers a Filter bean for every URL, so each servlet request is wrapped before any
    // controller reads it.
    @Configuration
    @ConditionalOnWebApplication(type = Type.SERVLET)
    @Import(SimpleException.class)
    static class ServletConfiguration {
        @Bean
        public ServletLocaleResolver servletLocaleResolver() {
            return new ServletLocaleResolver();
        }

        @Bean
        public BodyCachingFilter bodyCachingFilter() {
            return new BodyCachingFilter();
        }
    }

    // No resolver or filter here, because both are built on servlet types that a reactive
    // application cannot use.
    @Configuration
    @ConditionalOnWebApplication(type = Type.REACTIVE)
    @Import({SimpleFluxException.class, OtherFluxErrorController.class})
    static class ReactiveConfiguration {
    }
}
