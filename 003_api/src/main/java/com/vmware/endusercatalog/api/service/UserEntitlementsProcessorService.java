/*
 * Contract for handling one stored user-entitlements record, which the scheduler calls once for
 * each record.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.db.domain.UserEntitlementsDto;

public interface UserEntitlementsProcessorService {
  void processForNewUserEntitlements(UserEntitlementsDto userEntitlementsDto);
}
