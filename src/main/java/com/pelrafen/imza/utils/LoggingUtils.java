package com.pelrafen.imza.utils;

import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Loglama işlemlerini kolaylaştıran yardımcı sınıf.
 * Bu sınıf, performans loglama ve structured logging için yardımcı metotlar içerir.
 */
public class LoggingUtils {

    private static final Logger performanceLogger = LogManager.getLogger("com.pelrafen.imza.performance");
    private static final Logger errorLogger = LogManager.getLogger("com.pelrafen.imza.error");

    /**
     * İstek bağlamını başlatır - ThreadContext'e değer ekler.
     *
     * @return Üretilen request ID
     */
    public static String setupRequestContext() {
        // A fresh random UUID on every call; it replaces any requestId already set on this thread.
        String requestId = UUID.randomUUID().toString();
        ThreadContext.put("requestId", requestId);
        return requestId;
    }

    /**
     * Kullanıcı bağlamını ayarlar.
     *
     * @param userId Kullanıcı ID'si
     */
    public static void setUserId(String userId) {
        // A null user ID is stored as "anonymous", so the key is always present.
        ThreadContext.put("userId", userId != null ? userId : "anonymous");
    }

    /**
     * İşlemin tamamlanmasından sonra ThreadContext değerlerini temizler.
     */
    public static void clearContext() {
        // Removes every ThreadContext key of the current thread, not only the ones this class
        // sets.
        ThreadContext.clearAll();
    }

    /**
     * Bir işlemin performansını ölçer ve loglar.
     *
     * @param <T> İşlem sonucunun tipi
     * @param operationName İşlem adı
     * @param operation İşlem bloğu
     * @return İşlemin sonucu
     */
    public static <T> T logPerformance(String operationName, Supplier<T> operation) {
        // Timing is finished in finally, so the duration is logged even when the operation throws;
        // the exception still propagates.
        long startTime = System.currentTimeMillis();
        ThreadContext.put("operation", operationName);
        try {
            return operation.get();
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            // The duration key exists only for this log line, e.g. "42" for a 42 ms call. Both
            // keys are removed rather than restored, so a nested call clears the outer operation
            // key.
            ThreadContext.put("duration", String.valueOf(duration));
            performanceLogger.info("Operation '{}' completed in {} ms", operationName, duration);
            ThreadContext.remove("operation");
            ThreadContext.remove("duration");
        }
    }

    /**
     * Void dönen işlemler için performans logu.
     *
     * @param operationName İşlem adı
     * @param operation İşlem bloğu
     */
    public static void logPerformance(String operationName, Runnable operation) {
        // Same timing and context handling as the Supplier version, for operations without a
        // result.
        long startTime = System.currentTimeMillis();
        ThreadContext.put("operation", operationName);
        try {
            operation.run();
        } finally {
            long duration = System.currentTimeMillis() - startTime;
            ThreadContext.put("duration", String.valueOf(duration));
            performanceLogger.info("Operation '{}' completed in {} ms", operationName, duration);
            ThreadContext.remove("operation");
            ThreadContext.remove("duration");
        }
    }

    /**
     * Hata loglar.
     *
     * @param message Açıklama
     * @param t Yakalanan istisna
     */
    public static void logError(String message, Throwable t) {
        errorLogger.error(message, t);
    }

    /**
     * Hata loglar.
     *
     * @param message Açıklama
     */
    public static void logError(String message) {
        errorLogger.error(message);
    }
}
