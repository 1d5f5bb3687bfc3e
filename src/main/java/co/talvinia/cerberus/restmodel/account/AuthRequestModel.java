package co.talvinia.cerberus.restmodel.account;

import lombok.Data;

/**
 * Login request body; Data adds the setters that fill the account name and password.
 */
@Data
public class AuthRequestModel
{
    /**
     * Renaming these fields changes the JSON keys in the login body.
     */
    private String accountName;
    private String accountPassword;
}
