/*
 * Mutable, serializable holder for an app's vault credentials: a user name and a password, each
 * paired with a credential name. A value counts as editable only when its credential name is
 * non-empty. The editable flags therefore follow whatever the constructor or setters last stored.
 */
package com.vmware.endusercatalog.domain.workspace;

import java.io.Serializable;

import org.springframework.util.StringUtils;

public class PasswordVaultAppCredentials implements Serializable {

    private static final long serialVersionUID = -9060910006927821176L;

    private String userName;

    private String userNameCredentialName;

    private String password;

    private String passwordCredentialName;

    public PasswordVaultAppCredentials() {
    }

    /**
     * Arguments come in pairs of credential name and value, name first, which is not the order the
     * fields are declared in.
     */
    public PasswordVaultAppCredentials(
        String userNameCredentialName,
        String userName,
        String passwordCredentialName,
        String password) {
        this.userNameCredentialName = userNameCredentialName;
        this.userName = userName;
        this.passwordCredentialName = passwordCredentialName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getUserNameCredentialName() {
        return userNameCredentialName;
    }

    public String getPasswordCredentialName() {
        return passwordCredentialName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNameCredentialName(String userNameCredentialName) {
        this.userNameCredentialName = userNameCredentialName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordCredentialName(String passwordCredentialName) {
        this.passwordCredentialName = passwordCredentialName;
    }

    /**
     * Spring's isEmpty treats null and "" as empty, so a missing credential name makes the user
     * name read-only, while a whitespace-only name still counts as present.
     */
    public boolean isUserNameEditable() {
        return !StringUtils.isEmpty(this.userNameCredentialName);
    }

    /**
     * The password follows the same rule, keyed on passwordCredentialName.
     */
    public boolean isPasswordEditable() {
        return !StringUtils.isEmpty(this.passwordCredentialName);
    }
}
