package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.domain.EventContext;
import com.vmware.endusercatalog.domain.EventType;

import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Handle event validation for Application Launch Event.
 * 
 *
 */
@Component(value = "launchAppEventHandler")
public class LaunchAppEventHandler implements EventHandler {

  /**
   * Launch App Event Validation.
   * - Make sure appId is present for this event.
   */
  @Override
  public boolean isValidEvent(final EventContext eventContext) {
    // Only LAUNCH_APP events carrying a non-null app id pass. Every other action is rejected, even
    // when an app id is present.
    if (eventContext.getAction() == EventType.LAUNCH_APP) {
      return Objects.nonNull(eventContext.getAppId());
    } else {
      return false;
    }
  }

}
