/*
 * Carries the name, password, domain, account type and role for a new account.
 */
package co.talvinia.cerberus.restmodel.account;

import lombok.Getter;

@Getter
public class AccountCreateModel
{
    private String name;
    private String password;
    private String domainId;
    private Short accountTypeId;
    private Integer roleId;
}
