package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.EventContext;
import com.vmware.endusercatalog.domain.EventType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Handle event validation & readiness check for App Install Event.
 * 
 *
 */
@Component(value = "installEventHandler")
public class InstallEventHandler implements EventHandler {

  /**
   * The qualifier selects the bean named mdmAdapter among the ResourceAdapter beans.
   */
  @Autowired
  @Qualifier(value = "mdmAdapter")
  private ResourceAdapter mdmAdapter;

  /**
   * App Install Event Validation.
   * - Make sure appId is present for this event.
   */
  @Override
  public boolean isValidEvent(final EventContext eventContext) {
    // Only INSTALL events that carry a non-null app id are valid. Any other action returns false,
    // even when an app id is present.
    if (eventContext.getAction() == EventType.INSTALL) {
      return Objects.nonNull(eventContext.getAppId());
    } else {
      return false;
    }
  }

  /**
   * Event Readiness Criteria for App-Install.
   * For MDM Resource types it should check for device enrollment.
   */
  @Override
  public boolean isEventReady(EventContext eventContext, AdapterAttributes adapterAttributes,
      UserContext userContext) {
    // Only MDM adapters can be ready. Every other adapter type returns false without a remote
    // lookup. Readiness means the caller's device, looked up by udid and locale, is MDM enrolled.
    if (adapterAttributes.getAdapterType() == AdapterType.MDM) {
      DeviceMgmtDetails deviceMgmtDetails = mdmAdapter.getDeviceMgmtDetails(adapterAttributes, userContext.getDeviceUdid(),
          userContext.getLocale());
      return deviceMgmtDetails.isDeviceMdmEnrolled();
    }
    return false;
  }
}
