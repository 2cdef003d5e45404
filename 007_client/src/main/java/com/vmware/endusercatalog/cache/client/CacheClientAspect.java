package com.vmware.endusercatalog.cache.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class CacheClientAspect {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheClientAspect.class);

    /**
     * Matches every CacheEngineClient method except health(), so actuator health probes add no
     * timing lines to the log.
     */
    @Pointcut("execution(* com.vmware.endusercatalog.cache.client.CacheEngineClient.*(..)) && !execution(* com.vmware.endusercatalog.cache.client.CacheEngineClient.health(..))")
    public void logAround() throws Throwable {
        //pointcut definition for logAroundMethodTiming()
        //no definition logic required here
    }

    @Around("logAround()")
    public Object logAroundMethodTiming(final ProceedingJoinPoint joinPoint) throws Throwable {
        final long startTime = System.currentTimeMillis();
        // If the call throws, the exception propagates and no timing line is written. Only calls
        // that return are logged.
        final Object output = joinPoint.proceed(); // continue on the intercepted method
        final long elapsedTime = System.currentTimeMillis() - startTime;
        // Only the number of arguments is logged, so keys such as session ids and the values passed to
        // putData stay out of the log.
        LOGGER.info("Completed execution in {}ms, targetObj:{}, method:{}, argCount:{}", elapsedTime,
                joinPoint.getTarget().getClass().getCanonicalName(),
                joinPoint.getSignature().getName(),
                joinPoint.getArgs().length);
        return output;
    }
}
