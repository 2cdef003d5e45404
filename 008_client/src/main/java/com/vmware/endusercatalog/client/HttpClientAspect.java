/*
 * Times each call to RestHttpClient's executeRequestSync overloads and
 * executeRequestSyncAndGetErrorBody. It logs the elapsed milliseconds at info level with the
 * target class, method name and arguments. The `..` in the pointcut matches any argument list, so
 * both executeRequestSync overloads are covered.
 */
package com.vmware.endusercatalog.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
 * This class aims to improve the logging for http client related interfaces by defining method timings
 */
@Component
@Aspect
public class HttpClientAspect {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientAspect.class);

  @Pointcut(
      value =
          "execution(* com.vmware.endusercatalog.client.RestHttpClient.executeRequestSync(..)) || execution(* com.vmware.endusercatalog.client.RestHttpClient.executeRequestSyncAndGetErrorBody(..))")
  public void logAround() throws Throwable {}

  @Around("logAround()")
  public Object logAroundMethodTiming(ProceedingJoinPoint joinPoint) throws Throwable {

    long startTime = System.currentTimeMillis();
    // If the request throws, the exception propagates from here and no timing line is logged.
    Object output = joinPoint.proceed();
    long elapsedTime = System.currentTimeMillis() - startTime;

    LOGGER.info(
        "Completed execution in {}ms, targetObj:{}, method:{}, args:{}",
        elapsedTime,
        joinPoint.getTarget().getClass().getCanonicalName(),
        joinPoint.getSignature().getName(),
        joinPoint.getArgs());
    return output;
  }
}
