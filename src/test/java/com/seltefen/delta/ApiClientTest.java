package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@Before
	public void startServer() {
		Host.server();
	}

	@Test
	public void signUpThenSignInAndAutoLogin() throws Exception {
		assertTrue(ApiClient.signUp("newuser1", "secret123"));
		assertFalse("the id is taken now", ApiClient.signUp("newuser1", "other123"));

		assertFalse(ApiClient.logIn("newuser1", "wrongpass"));
		assertNotEquals("", ApiClient.errorMessage);

		assertTrue(ApiClient.logIn("newuser1", "secret123"));
		MyApplication.setToken(ApiClient.authToken);
		assertTrue(ApiClient.logInAuto());
		assertEquals("2.7.6.0", ApiClient.latestVersion);
	}
}
