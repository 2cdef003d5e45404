/*
 * Exception for a failed exchange with the vAC server; the annotation sets its message key, and
 * the two constructors differ only in whether a cause is forwarded.
 */
package com.vmware.endusercatalog.metrics.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

@MsgKey(value = "vac.communication.exception")
public class VacCommunicationException extends LocalizationParamValueException {

   public VacCommunicationException(Object... parameterValues) {
      super(null, parameterValues);
   }

   public VacCommunicationException(final Throwable throwable, Object... parameterValues) {
      super(throwable, parameterValues);
   }
}
