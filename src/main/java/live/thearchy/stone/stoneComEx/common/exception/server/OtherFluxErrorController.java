/*
 * Turns any error that reaches the WebFlux error-handling chain into a JSON body instead of the
 * default error page. The constructor gives the base handler its view resolvers and codec readers
 * and writers. getRoutingFunction sends every request to renderErrorResponse, which asks
 * getErrorAttributes for the body and its status. logError, the base handler's logging hook,
 * records the request. Business errors map their code to a localized message, and the status stays
 * 200 unless the exception carries an HTTP status.
 */
package live.thearchy.stone.stoneComEx.common.exception.server;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import live.thearchy.stone.commmon.base.ResultVO;
import live.thearchy.stone.commmon.exception.BusinessException;
import live.thearchy.stone.commmon.util.JsonUtil;
import live.thearchy.stone.commmon.util.ValueUtils;
import live.thearchy.stone.stoneComEx.util.IpUtil;
import live.thearchy.stone.stoneComEx.util.StringUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.reactive.error.DefaultErrorWebExceptionHandler;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.i18n.LocaleContextResolver;

@Order(-2)
//一定要优于WebFluxResponseStatusExceptionHandler执行,否则它会将非标准异常统一打成500
@Component
public class OtherFluxErrorController extends DefaultErrorWebExceptionHandler {

    /**
     * Holds the localized messages keyed by error code; key "-1" is the fallback text and "10001"
     * the duplicate-key text.
     */
    @Autowired
    private ReloadableResourceBundleMessageSource messageSource;
    /**
     * Resolves the caller's locale from the exchange, so the same code yields text in the caller's
     * language.
     */
    @Autowired
    private LocaleContextResolver localeResolver;

    protected final Logger logger = LogManager.getLogger("bLog");

    /**
     * Create a new {@code OtherFluxErrorController} instance.
     *
     * @param errorAttributes    the error attributes
     * @param resourceProperties the resources configuration properties
     * @param serverProperties   the server configuration properties
     * @param applicationContext the current application context
     */
    public OtherFluxErrorController(ErrorAttributes errorAttributes, ResourceProperties resourceProperties,
                                    ServerProperties serverProperties,
                                    ApplicationContext applicationContext,
                                    ServerCodecConfigurer serverCodecConfigurer,
                                    ObjectProvider<List<ViewResolver>> viewResolversProvider
    ) {
        super(errorAttributes, resourceProperties, serverProperties.getError(), applicationContext);
        // The base handler needs these writers to serialize the error map; an empty resolver list
        // is used when no ViewResolver bean exists.
        this.setViewResolvers(viewResolversProvider.getIfAvailable(Collections::emptyList));
        this.setMessageWriters(serverCodecConfigurer.getWriters());
        this.setMessageReaders(serverCodecConfigurer.getReaders());
    }

    /**
     * Builds the map that becomes the JSON body: status drives the HTTP status, and code and
     * message describe the error. errors holds a one-element list with a ResultVO carrying the
     * same code and message. It starts from code -1 and that code's localized text, then overrides
     * them by exception type; any other exception keeps those defaults.
     */
    @Override
    protected Map<String, Object> getErrorAttributes(ServerRequest request, boolean includeStackTrace) {
        //获取当前语言
        Locale locale = localeResolver.resolveLocaleContext(request.exchange()).getLocale();
        Throwable ex = super.getError(request);
        // Errors other than ResponseStatusException come back as HTTP 200, which leaves the
        // failure to the code field.
        int status = HttpStatus.OK.value();
        int code = -1;
        String message = messageSource.getMessage(String.valueOf(code), null, locale);
        ResultVO errorMsg = new ResultVO();
        if (ex instanceof BusinessException) {
            code = ((BusinessException) ex).getCode();
            // The message is looked up by code, with the exception's args, when it is blank or
            // only repeats the code; for example, code 20003 with message "20003" becomes the
            // localized text under key "20003".
            message = ValueUtils.isStringNull(((BusinessException) ex).getMessage());
            //如果手动设置了message消息，则用手东设置,其次则从国际化消息中获取消息
            if (!StringUtil.isNotEmpty(message) || message.equals(ValueUtils.isStringNull(code)))
                message = messageSource.getMessage(String.valueOf(code), ((BusinessException) ex).getArgs(), locale);
            errorMsg.setData(((BusinessException) ex).getData());
        } else if (ex instanceof ResponseStatusException) {
            // Status and code both take the HTTP value, so a 404 gives status 404 and code 404,
            // with the exception's reason as the message.
            status = code = ((ResponseStatusException) ex).getStatus().value();
            message = ((ResponseStatusException) ex).getReason();
        } else if (ex instanceof DuplicateKeyException) {
            // Only the message changes here; code stays -1 and status stays 200.
            message = messageSource.getMessage("10001", null, locale);
        }
        errorMsg.setCode(code + "");
        errorMsg.setMessage(message);
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("code", code);
        result.put("message", message);
        result.put("errors", Arrays.asList(errorMsg));
        // Logs on every call, apart from logError, with the method, headers, URI, client IP,
        // message and full stack trace.
        logger.error(MessageFormat.format("调用接口:{0} {1} {2} IP:{3} 异常信息:{4}{5}",
                request.methodName(), request.exchange().getRequest().getHeaders().toSingleValueMap(),
                ValueUtils.isStringNull(request.uri().toString()),
                IpUtil.getIpByServerRequest(request), message, ExceptionUtils.getStackTrace(ex)));
        return result;
    }

    /**
     * 所有请求都交给错误响应渲染
     */
    @Override
    protected RouterFunction<ServerResponse> getRoutingFunction(ErrorAttributes errorAttributes) {
        // The base handler sends HTML-accepting requests to an error view; here every request,
        // from a browser or not, gets the JSON rendering.
        return RouterFunctions.route(
                RequestPredicates.all(), this::renderErrorResponse);
    }

    //打印请求方法、请求头、参数、IP及异常堆栈
    @Override
    protected void logError(ServerRequest request, HttpStatus errorStatus) {
        // Recovers the exception that the base handler stored for this request; errorStatus is not
        // used.
        Throwable ex = super.getError(request);
        MultiValueMap<String, String> params = request.queryParams();
        Map<String, List<String>> info = new HashMap<>();
        // Query parameters are copied into a separate map so that the body can be added under
        // requestBody without touching the request's own parameters.
        info.putAll(params);
        Optional<MediaType> contentType = request.headers().contentType();
        // Nothing is added when the request has no Content-Type header.
        contentType.ifPresent(v -> {
            //文件上传的body不记录
            if (!MediaType.MULTIPART_FORM_DATA.isCompatibleWith(v)) {
                // The body is read as a Map and handed out through an AtomicReference, since the
                // lambda cannot assign a local variable; whatever the reference holds when read
                // below is written as JSON.
                AtomicReference<Map> ref = new AtomicReference<Map>();
                request.bodyToMono(Map.class).doOnSuccessOrError((map, throwable) -> {
                    ref.set(map);
                }).subscribe();
                info.put("requestBody", Arrays.asList(JsonUtil.toJson(ref.get())));
            }
        });
        logger.error(MessageFormat.format("调用接口:{0} {1} {2}调用参数:{3}  IP:{4} 异常信息:{5}",
                request.methodName(), request.exchange().getRequest().getHeaders().toSingleValueMap()
                , ValueUtils.isStringNull(request.uri().toString()),
                JsonUtil.toJson(info), IpUtil.getIpByServerRequest(request),
                ExceptionUtils.getStackTrace(ex)));
    }
}
