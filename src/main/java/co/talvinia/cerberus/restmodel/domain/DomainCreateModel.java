/*
 * Carries the one name a new domain is created with.
 */
package co.talvinia.cerberus.restmodel.domain;

import lombok.Getter;

@Getter
public class DomainCreateModel
{
    private String name;
}
