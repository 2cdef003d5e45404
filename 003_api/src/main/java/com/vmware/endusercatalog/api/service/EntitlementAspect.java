/*
 * Spring AOP logging for three EntitlementService calls: getEntitlements, getAppDetails and
 * installApplication. Each pointcut matches an exact parameter list and binds the arguments by
 * name. The matching AfterReturning advice logs session, user, device and cache identifiers from
 * the UserContext. Advice runs only after a normal return, so calls that throw are not logged
 * here, and it never alters arguments or results.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class EntitlementAspect {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(EntitlementAspect.class);

    /**
     * Matches only the getEntitlements overload with exactly these three parameter types; args
     * binds them to the advice parameters by name.
     */
    @Pointcut(value = "execution(public * com.vmware.endusercatalog.api.service.EntitlementService.getEntitlements" +
            "(com.vmware.endusercatalog.domain.UserContext,com.vmware.endusercatalog.repositories.TenantAdapters, " +
            "com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter)) && " +
            "args(userContext, tenantAdapters, filter)")
    void pointCutForGetEntitlements(UserContext userContext, TenantAdapters tenantAdapters, SearchFilter filter) {
    } //NOSONAR

    /**
     * The result is cast to UserEntitlementsWrapper; the log records whether all entitlements
     * loaded and how many were returned, plus the search filter.
     */
    @AfterReturning(pointcut = "pointCutForGetEntitlements(userContext, tenantAdapters, filter)", returning = "result")
    public void logGetEntitlementsServiceResponse(
            UserContext userContext, TenantAdapters tenantAdapters, SearchFilter filter, Object result) {
        UserEntitlementsWrapper userEntitlementsWrapper = (UserEntitlementsWrapper) result;
        // Device info may be null; the log then prints null in place of the device status.
        DeviceInfo deviceInfo = userEntitlementsWrapper.getDeviceInfo();
        LOGGER.info("Entitlements query status: all_loaded:{}, entitlements_size:{}. " +
                        "For sessionId:{}, adUserId:{}, user:{}, deviceId:{}, deviceType:{}, cacheId:{}, " +
                        "greenboxUserId:{}, enrolled:{}, userIDMismatch:{}, authErrorType:{}, searchFilter:{}, deviceInfo:{}",
                userEntitlementsWrapper.areAllEntitlementsLoaded(),
                userEntitlementsWrapper.getEntitlements().size(),
                userContext.getSessionId(),
                userContext.getAuthenticatedUserId(),
                userContext.getAuthenticatedUserName(),
                userContext.getDeviceUdid(),
                userContext.getDeviceType(),
                userContext.getCacheUserId(),
                userContext.getGreenBoxUserId(),
                userContext.isEnrolled(),
                userContext.isUserIdMismatch(),
                userContext.getAuthErrorType(),
                filter,
                Objects.nonNull(deviceInfo) ? deviceInfo.getDeviceStatus() : null);
    }

    /**
     * Matches getAppDetails with a UserContext, TenantAdapters and AppKey and binds all three.
     */
    @Pointcut(value = "execution(public * com.vmware.endusercatalog.api.service.EntitlementService.getAppDetails" +
            "(com.vmware.endusercatalog.domain.UserContext,com.vmware.endusercatalog.repositories.TenantAdapters, " +
            "com.vmware.endusercatalog.domain.AppKey)) && " +
            "args(userContext, tenantAdapters, appKey)")
    void pointCutForGetAppDetails(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey) {} //NOSONAR

    @AfterReturning(pointcut = "pointCutForGetAppDetails(userContext, tenantAdapters, appKey)", returning = "result")
    public void logGetAppDetailsServiceResponse(
            UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, Object result) {
        // The result is cast to AppDetails; its name, type name and size are logged along with the
        // user's identifiers.
        AppDetails appDetails = (AppDetails) result;
        LOGGER.info("Get App details query status: appName:{}, appType:{}, appSize: {}. " +
                        "For sessionId:{}, adUserId:{}, user:{}, deviceId:{}, deviceType:{}, cacheId:{}, greenboxUserId:{}, " +
                        "enrolled:{}, userIDMismatch:{}, authErrorType:{}",
                appDetails.getName(),
                appDetails.getType().getName(),
                appDetails.getSize(),
                userContext.getSessionId(),
                userContext.getAuthenticatedUserId(),
                userContext.getAuthenticatedUserName(),
                userContext.getDeviceUdid(),
                userContext.getDeviceType(),
                userContext.getCacheUserId(),
                userContext.getGreenBoxUserId(),
                userContext.isEnrolled(),
                userContext.isUserIdMismatch(),
                userContext.getAuthErrorType());
    }

    /**
     * The String parameter is bound as deviceId; the pointcut matches only while
     * installApplication keeps these four parameter types.
     */
    @Pointcut(value = "execution(public * com.vmware.endusercatalog.api.service.EntitlementService.installApplication" +
            "(com.vmware.endusercatalog.domain.UserContext,com.vmware.endusercatalog.repositories.TenantAdapters, " +
            "com.vmware.endusercatalog.domain.AppKey, String)) && " +
            "args(userContext, tenantAdapters, appKey, deviceId)")
    void installApplication(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, final String deviceId) {} //NOSONAR

    /**
     * The bound deviceId and result are not logged; the deviceId field in the message is the
     * context's device udid.
     */
    @AfterReturning(pointcut = "installApplication(userContext, tenantAdapters, appKey, deviceId)", returning = "result")
    public void logInstallApplicationServiceResponse(
            UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, final String deviceId, Object result) {
        LOGGER.info("Install Application status: " +
                        "For sessionId:{}, adUserId:{}, user:{}, deviceId:{}, deviceType:{}, cacheId:{}, greenboxUserId:{}, " +
                        "enrolled:{}, userIDMismatch:{}, authErrorType:{}",
                userContext.getSessionId(),
                userContext.getAuthenticatedUserId(),
                userContext.getAuthenticatedUserName(),
                userContext.getDeviceUdid(),
                userContext.getDeviceType(),
                userContext.getCacheUserId(),
                userContext.getGreenBoxUserId(),
                userContext.isEnrolled(),
                userContext.isUserIdMismatch(),
                userContext.getAuthErrorType());
    }

}
