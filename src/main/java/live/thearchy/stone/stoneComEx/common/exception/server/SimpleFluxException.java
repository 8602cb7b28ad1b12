/*
 * Handles every exception thrown from WebFlux controllers by resolving a code and a localized
 * message, then replying with HTTP 200 and a map of code, data, message and errors. The exception
 * is first unwrapped from reflection and wrapper causes. It is then matched by type in a fixed
 * order, and the earlier branches win.
 */
package live.thearchy.stone.stoneComEx.common.exception.server;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import live.thearchy.stone.commmon.base.ResultVO;
import live.thearchy.stone.commmon.exception.BusinessException;
import live.thearchy.stone.commmon.util.ValueUtils;
import live.thearchy.stone.stoneComEx.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.i18n.LocaleContextResolver;

/**
 * WebFlux控制器异常的统一处理,以HTTP 200返回错误信息
 */
@ControllerAdvice
public class SimpleFluxException {
    private static final Log logger = LogFactory.getLog(SimpleFluxException.class);
    @Autowired
    private ReloadableResourceBundleMessageSource messageSource;
    @Autowired
    private LocaleContextResolver localeResolver;

    /**
     * Starts from code -1 and the localized text under key "-1"; only BusinessException changes
     * the code, and the other branches change just the message.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity handle(ServerWebExchange exchange, Throwable ex) {
        ResultVO errorMsg = new ResultVO();
        int code = -1;
        //获取当前语言
        Locale locale = localeResolver.resolveLocaleContext(exchange).getLocale();
        //初始化为默认
        String message = messageSource.getMessage(String.valueOf(code), null, locale);
        //反射调用会包装异常,先解包拿到真实异常
        if (ex.getCause() instanceof InvocationTargetException)
            ex = ex.getCause();
        // Unwrapping goes at most two levels. A wrapper whose cause is an
        // InvocationTargetException is replaced by that cause. A BusinessException or
        // DuplicateKeyException cause then replaces it in turn, so wrapper →
        // InvocationTargetException → BusinessException ends at the BusinessException.
        if (ex.getCause() instanceof BusinessException) {
            ex = ex.getCause();
        } else if (ex.getCause() instanceof DuplicateKeyException) {
            ex = ex.getCause();
        }
        if (ex instanceof BusinessException) {
            code = ((BusinessException) ex).getCode();
            message = ValueUtils.isStringNull(((BusinessException) ex).getMessage());
            // Falls back to the localized message for the code, filled with the exception's args,
            // when the message is blank or only repeats the code.
            if (!StringUtil.isNotEmpty(message) || message.equals(ValueUtils.isStringNull(code)))
                message = messageSource.getMessage(String.valueOf(code), ((BusinessException) ex).getArgs(), locale);
            errorMsg.setData(((BusinessException) ex).getData());
        } else if (ex instanceof WebExchangeBindException) {
            // A WebFlux body that fails @Valid is also a ResponseStatusException, so its validation
            // messages are joined here, before the reason-only branch below.
            message = ((WebExchangeBindException) ex).getAllErrors().stream()
                    .map(DefaultMessageSourceResolvable::getDefaultMessage)
                    .collect(Collectors.joining(","));
        } else if (ex instanceof ResponseStatusException) {
            // The reason, which may be null, becomes the message, while the code stays -1.
            message = ((ResponseStatusException) ex).getReason();
            exchange.getResponse().setStatusCode(((ResponseStatusException) ex).getStatus());
        } else if (ex instanceof IllegalArgumentException) {
            message = ex.getMessage();
        }else if(ex instanceof MethodArgumentNotValidException){
            // Each field or object error contributes its default message, and these are joined
            // with commas.
            message = ((MethodArgumentNotValidException) ex).getBindingResult().getAllErrors() .stream()
                    .map(DefaultMessageSourceResolvable::getDefaultMessage)
                    .collect(Collectors.joining(","));
        }else if (ex instanceof DuplicateKeyException) {
            //唯一索引冲突
            message = messageSource.getMessage("10001", null, locale);
        }
        errorMsg.setCode(code + "");
        errorMsg.setMessage(message);
        // Logs the final message together with the stack trace of the unwrapped exception.
        logger.error(message, ex);
        // code is the string form set above, and data is the business payload or whatever the
        // ResultVO holds by default. errors repeats the same ResultVO in a one-element list.
        Map responseMap = new HashMap<>();
        responseMap.put("code", errorMsg.getCode());
        responseMap.put("data", errorMsg.getData());
        responseMap.put("message", errorMsg.getMessage());
        responseMap.put("errors", Arrays.asList(errorMsg));
        // The entity always carries HTTP 200, so callers tell failure from the code field.
        return new ResponseEntity(responseMap, HttpStatus.OK);
    }
}
