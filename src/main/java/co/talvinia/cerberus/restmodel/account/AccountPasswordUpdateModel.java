/*
 * Carries an account's old and new password for a password change.
 */
package co.talvinia.cerberus.restmodel.account;

import lombok.Getter;

@Getter
public class AccountPasswordUpdateModel
{
    private String passwordOld;
    private String passwordNew;
}
