/*
 * Marks a method or field whose NewAppNotificationsSchedulerConfig value Bean Validation checks at
 * runtime with NewAppNotificationsSchedulerConfigValidator.
 */
package com.vmware.endusercatalog.api.scheduler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Validates New App Notifications Scheduler Configuration.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NewAppNotificationsSchedulerConfigValidator.class)
public @interface NewAppNotificationsSchedulerConfigConstraint {

    // Reported when the validator returns false.
    String message() default "Invalid New App Notifications Scheduler Configuration";

    // The empty defaults for groups and payload put the check in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
