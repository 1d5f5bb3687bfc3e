/*
 * Carries an account id and its new name, domain and role.
 */
package co.talvinia.cerberus.restmodel.account;

import lombok.Getter;

@Getter
public class AccountUpdateModel
{
    private String accountId;
    private String name;
    private String domainId;
    private Integer roleId;
}
