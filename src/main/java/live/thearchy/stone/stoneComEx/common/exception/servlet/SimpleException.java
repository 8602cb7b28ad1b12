/*
 * Catches exceptions from servlet-based Spring MVC controllers and turns them into a map of code,
 * data, message and errors, localized by the resolved request locale. handleException picks a
 * code, message and HTTP status by exception type and logs the request's method, headers, URL,
 * parameters, IP and stack trace. It then builds the response. getRequestMap supplies the logged
 * parameters and, for non-multipart requests, the cached body. HTTP 200 is returned in every case
 * except a missing handler, which returns 404.
 */
package live.thearchy.stone.stoneComEx.common.exception.servlet;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import live.thearchy.stone.commmon.base.ResultVO;
import live.thearchy.stone.commmon.exception.BusinessException;
import live.thearchy.stone.commmon.util.JsonUtil;
import live.thearchy.stone.commmon.util.ValueUtils;
import live.thearchy.stone.stoneComEx.common.component.servlet.ServletLocaleResolver;
import live.thearchy.stone.stoneComEx.util.IpUtil;
import live.thearchy.stone.stoneComEx.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.web.firewall.FirewalledRequest;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.util.ContentCachingRequestWrapper;

@ControllerAdvice
public class SimpleException {
    protected final Logger logger = LogManager.getLogger(this.getClass());
    @Autowired
    private ReloadableResourceBundleMessageSource messageSource;
    @Autowired
    private ServletLocaleResolver servletLocaleResolver;


    /**
     * Defaults are code -1, its localized text and HTTP 200; a branch overrides only what it sets,
     * so an unmatched exception keeps all three. Problems with the request input use code 580.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map> handleException(Exception ex, HttpServletRequest request) {
        ResultVO errorMsg = new ResultVO();
        HttpStatus httpStatus = HttpStatus.OK;
        Locale locale = servletLocaleResolver.resolveLocale(request);
        int code = -1;
        String message = messageSource.getMessage(String.valueOf(code), null, locale);
        if (ex instanceof BusinessException) {
            code = ((BusinessException) ex).getCode();
            // A blank message, or one equal to the code, is replaced by the localized text for the
            // code, filled with the exception's args.
            message = ValueUtils.isStringNull(((BusinessException) ex).getMessage());
            //如果手动设置了message消息，则用手东设置,其次则从国际化消息中获取消息
            if (!StringUtil.isNotEmpty(message) || message.equals(ValueUtils.isStringNull(code)))
                message = messageSource.getMessage(String.valueOf(code),
                        ((BusinessException) ex).getArgs(), locale);
            errorMsg.setData(((BusinessException) ex).getData());
        } else if (ex instanceof MissingServletRequestParameterException) {
            // MissingServletRequestParameterException is a subclass of
            // ServletRequestBindingException, so this branch must stay ahead of that one to keep
            // its own message instead of the text under key "10003".
            code = 580;
            message = ex.getMessage();
        } else if (ex instanceof NoHandlerFoundException) {
            // This is the only case that changes the HTTP status.
            message = "page not found";
            code = 404;
            httpStatus = HttpStatus.NOT_FOUND;
        } else if (ex instanceof DuplicateKeyException) {
            // The duplicate-key text is used only when the exception text contains the ORA-00001
            // marker; otherwise the default message for -1 remains.
            if (ex.toString().indexOf("ORA-00001") != -1) {
                message = messageSource.getMessage("10001", null, locale);
            }
        } else if (ex instanceof TypeMismatchException) {
            code = 580;
            message = messageSource.getMessage("10002", null, locale);
        } else if (ex instanceof ServletRequestBindingException) {
            code = 580;
            message = messageSource.getMessage("10003", null, locale);
        } else if (ex instanceof HttpMessageNotReadableException) {
            code = 580;
            // Unreadable bodies share the binding-error text under key "10003".
            message = messageSource.getMessage("10003", null, locale);
        } else if (ex instanceof IllegalArgumentException) {
            code = 580;
            message = ex.getMessage();
        } else if (ex instanceof MethodArgumentNotValidException) {
            code = 580;
            // Joins the default message of each validation error with commas.
            message = ((MethodArgumentNotValidException) ex).getBindingResult().getAllErrors()
                    .stream()
                    .map(DefaultMessageSourceResolvable::getDefaultMessage)
                    .collect(Collectors.joining(","));
        } else if (ex instanceof MultipartException || ex instanceof MaxUploadSizeExceededException) {
            String exceptionMessage = ex.getMessage();
            // Pulls the byte limit out of the exception text: a message containing "maximum
            // (10485760)" yields 10485760, which ValueUtils.convertToFileSize formats into the
            // per-file limit text. When nothing matches, the raw message is shown.
            Pattern pat = Pattern.compile("maximum \\((\\d+)\\)");
            Matcher mat = pat.matcher(exceptionMessage);
            if (mat.find()) {
                message = "单个文件限制在" + ValueUtils.convertToFileSize(Long.parseLong(mat.group(1))) + "以下.";
            } else {
                message = exceptionMessage;
            }
        }
        // Only the first value of each header is kept, since getHeader returns one value per name.
        Enumeration<String> names = request.getHeaderNames();
        Map<String, String> headerMap = new HashMap<>();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getHeader(name);
            headerMap.put(name, value);
        }
        // The URL comes from the request attribute named by ServletErrorEnum.URL, with the request
        // URI passed to ValueUtils.isStringNull as the alternative.
        logger.error(MessageFormat.format("调用接口:{0} {1} {2} 调用参数:{3}  IP:{4} 异常信息:{5}{6}",
                request.getMethod(), headerMap, ValueUtils.isStringNull(request.getAttribute(ServletErrorEnum.URL.getTypeName()), request.getRequestURI())
                , JsonUtil.toJson(getRequestMap(request)), IpUtil.getIp(request),
                message, ExceptionUtils.getStackTrace(ex)));
        // The code is stored as text and copied into the response map, so code is a string in the
        // body.
        errorMsg.setCode(ValueUtils.isStringNull(code));
        errorMsg.setMessage(message);
        Map responseMap = new HashMap<>();
        responseMap.put("code", errorMsg.getCode());
        responseMap.put("data", errorMsg.getData());
        responseMap.put("message", errorMsg.getMessage());
        responseMap.put("errors", Arrays.asList(errorMsg));
        return new ResponseEntity(responseMap, httpStatus);
    }

    /**
     * Builds the parameter map for the log. Multi-valued parameters are joined with commas, so
     * ids=1&ids=2 gives ids "1,2", and non-multipart requests also get a requestBody entry.
     */
    private Map<String, String> getRequestMap(HttpServletRequest request) {
        Object requestObj = request;
        Map<String, String[]> parameterMap = request.getParameterMap();
        Map<String, String> map = new HashMap<>();
        for (Iterator it = parameterMap.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            String[] values = parameterMap.get(key);
            map.put(key, StringUtils.join(values, ","));
        }
        //使用文件上传时body是二进制,json化没意义
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // requestBody starts empty and stays empty unless a ContentCachingRequestWrapper is found.
        if (!isMultipart) {
            String requestBody = "";
            if (requestObj instanceof SecurityContextHolderAwareRequestWrapper) {
                // Under Spring Security the request arrives as a
                // SecurityContextHolderAwareRequestWrapper. This walks down through its wrapped
                // request and the firewalled request to reach the request beneath, where a caching
                // wrapper may sit.
                requestObj = ((FirewalledRequest) ((HttpServletRequestWrapper) ((SecurityContextHolderAwareRequestWrapper) requestObj).getRequest()).getRequest()).getRequest();
            }
            if (requestObj instanceof ContentCachingRequestWrapper) {
                // Only the bytes the application has already read are cached, and they are decoded
                // as UTF-8; a body that was never consumed is logged as empty.
                requestBody = new String(((ContentCachingRequestWrapper) requestObj).getContentAsByteArray(),
                        StandardCharsets.UTF_8);
            }
            map.put("requestBody", requestBody);
        }
        return map;
    }
}
