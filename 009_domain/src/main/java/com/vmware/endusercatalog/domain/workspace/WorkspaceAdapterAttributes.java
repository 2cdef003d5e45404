/*
 * Holds the settings a workspace adapter uses: the inherited url, plus accessId, secret, an
 * optional tenantName and a pvServiceUrl that is set later. The constructors fill these from
 * explicit values, from a JSON node, or from a url and client secret with the accessId taken from
 * HostedGlobalClientDetails. The first two run validate, while the third checks only the secret.
 * Equality and hashing come from the superclass alone.
 */
package com.vmware.endusercatalog.domain.workspace;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.springframework.util.StringUtils;

/**
 * Jackson leaves null fields out of the serialized JSON, so an unset tenantName or pvServiceUrl is
 * not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkspaceAdapterAttributes extends AdapterAttributes {

  private static final long serialVersionUID = -8276959423834696066L;

  public static final String APP_ID_TEMPLATE_NAME = "appId";

  public static final String USER_ID_TEMPLATE_NAME = "userId";

  public static final String TENANT_ID_TEMPLATE_NAME = "tenantId";

  public static final String OTA_RESOURCE_TEMPLATE_NAME = "resource";

  public static final String CLIENT_IP_ADDRESS_TEMPLATE_NAME = "clientipaddress";

  private final String accessId;
  private final String secret;
  /**
   * Only the JSON constructor assigns tenantName, so it stays null otherwise.
   */
  private String tenantName;
  private String pvServiceUrl;

  public static final String ACCESS_ID_NAME = "accessId";
  public static final String SECRET_NAME = "secret";
  public static final String TENANT_NAME = "tenantName";

  /**
   * tenantName is null here, so validate requires url, accessId and secret all to be non-empty.
   */
  public WorkspaceAdapterAttributes(String url, String accessId, String secret) {
    super(url, AdapterType.WORKSPACE);
    this.accessId = accessId;
    this.secret = secret;
    validate();
  }

  public WorkspaceAdapterAttributes(JsonNode attributes) {
    super(attributes, AdapterType.WORKSPACE);
    accessId = getOptionalValueFromJsonNode(attributes, ACCESS_ID_NAME);
    secret = getOptionalValueFromJsonNode(attributes, SECRET_NAME);
    tenantName = getOptionalValueFromJsonNode(attributes, TENANT_NAME);
    validate();
  }

  /**
   * Skips validate: the secret must be non-empty, and the url is not checked.
   */
  public WorkspaceAdapterAttributes(String url, String clientSecret) {
    super(url, AdapterType.WORKSPACE);
    accessId = HostedGlobalClientDetails.getAccessId();
    secret = clientSecret;
    if(StringUtils.isEmpty(secret)){
      throw new IllegalArgumentException("Attribute value is missing for clientid secret");
    }
  }

  public String getTenantName() {
    return tenantName;
  }

  public String getAccessId() {
    return accessId;
  }

  public String getSecret() {
    return secret;
  }


  public String getPvServiceUrl() {
    return pvServiceUrl;
  }

  /**
   * A null or empty value throws IllegalArgumentException and leaves the field unchanged.
   */
  public void setPvServiceUrl(String pvServiceUrl) {
     Preconditions.checkArgument(!StringUtils.isEmpty(pvServiceUrl),
         "pvServiceUrl cannot be empty");
      this.pvServiceUrl = pvServiceUrl;
  }

  /**
   * Each check fails only when its field and tenantName are both empty, e.g. a null accessId
   * passes with tenantName "t1" but throws when tenantName is null.
   */
  private void validate() {
    Preconditions.checkArgument(!(StringUtils.isEmpty(accessId) && StringUtils.isEmpty(tenantName)),
        "Attribute accessId cannot be empty if tenantName is empty");
    Preconditions.checkArgument(!(StringUtils.isEmpty(secret) && StringUtils.isEmpty(tenantName)),
        "Attribute secret cannot be empty if tenantName is empty");
    Preconditions.checkArgument(!(StringUtils.isEmpty(getUrl()) && StringUtils.isEmpty(tenantName)),
        "Attribute url cannot be empty if tenantName is empty");
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public String toString() {
    // Returns fixed text, so printing this object shows neither the accessId nor the secret.
    return "WorkspaceAdapterAttributes()";
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof WorkspaceAdapterAttributes)) {
      return false;
    }
    WorkspaceAdapterAttributes other = (WorkspaceAdapterAttributes) o;
    // canEqual lets a subclass that overrides it refuse equality, which keeps the comparison
    // symmetric.
    if (!other.canEqual(this)) {
      return false;
    }
    // Only superclass state is compared; accessId, secret, tenantName and pvServiceUrl play no
    // part in equality or in hashCode.
    if (!super.equals(o)) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  protected boolean canEqual(Object other) {
    return other instanceof WorkspaceAdapterAttributes;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public int hashCode() {
    return super.hashCode();
  }
}
