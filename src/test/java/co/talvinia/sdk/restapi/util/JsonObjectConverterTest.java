/*
 * Checks that JsonObjectConverter's shared mapper fills an AccountCreateModel from JSON, including
 * its numeric fields.
 */
package co.talvinia.sdk.restapi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.talvinia.cerberus.restmodel.account.AccountCreateModel;

import org.junit.jupiter.api.Test;

public class JsonObjectConverterTest
{
	@Test
	public void fromJsonFillsGetterOnlyModel() throws Exception
	{
		AccountCreateModel model = JsonObjectConverter.fromJson(
				"{\"name\":\"ann\",\"password\":\"pw\",\"domainId\":\"d1\",\"accountTypeId\":3,\"roleId\":70000}",
				AccountCreateModel.class);

		assertEquals("ann", model.getName());
		assertEquals("pw", model.getPassword());
		assertEquals("d1", model.getDomainId());
		// The 3 is read into a Short, so the expected value is cast to short to compare equal.
		assertEquals(Short.valueOf((short)3), model.getAccountTypeId());
		assertEquals(Integer.valueOf(70000), model.getRoleId());
	}
}
