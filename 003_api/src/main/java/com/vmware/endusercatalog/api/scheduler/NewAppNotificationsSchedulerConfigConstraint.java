package com.vmware.endusercatalog.api.scheduler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;

/**
 * Validates New App Notifications Scheduler Configuration.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NewAppNotificationsSchedulerConfigValidator.class)
public @interface NewAppNotificationsSchedulerConfigConstraint {
}
