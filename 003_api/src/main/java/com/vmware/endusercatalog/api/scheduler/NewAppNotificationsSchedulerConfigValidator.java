/*
 * Checks that the scheduler's timing settings fit together; it returns false if any single rule
 * fails, and the two lock timeouts come from the cache lock configuration.
 */
package com.vmware.endusercatalog.api.scheduler;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NewAppNotificationsSchedulerConfigValidator implements
        ConstraintValidator<NewAppNotificationsSchedulerConfigConstraint, NewAppNotificationsSchedulerConfig> {

    @Override
    public boolean isValid(NewAppNotificationsSchedulerConfig schedulerConfig,
                           ConstraintValidatorContext constraintValidatorContext) {

        // The refresh interval must be below both lock timeouts, and both the cache age and the
        // task expiry are measured against the fixed delay. With the defaults, 86400 >= 86400 and
        // 129600 > 86400 both pass. A null config throws NullPointerException.
        return schedulerConfig.getLockRefreshIntervalInSeconds() < schedulerConfig.getInitialLockTimeoutInSeconds()
                && schedulerConfig.getLockRefreshIntervalInSeconds() < schedulerConfig.getRefreshLockTimeoutInSeconds()
                && schedulerConfig.getLastProcessedTimestampCacheMaxAgeInSeconds()
                    >= schedulerConfig.getFixedDelayInSeconds()
                && schedulerConfig.getLockRefreshTaskExpiryInSeconds() > schedulerConfig.getFixedDelayInSeconds();
    }
}
