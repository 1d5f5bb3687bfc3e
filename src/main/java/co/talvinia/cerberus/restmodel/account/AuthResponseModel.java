/*
 * Holds a login reply: the JWT and when it expires.
 */
package co.talvinia.cerberus.restmodel.account;

import java.time.ZonedDateTime;

import lombok.Data;

@Data
public class AuthResponseModel 
{
    private String jwtToken;
    private ZonedDateTime expirationTimestamp;
}
