package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SdkTestSupport {

	@Test
	public void loginThroughTheSignInScreenGivesTheUsersToken() throws Exception {
		signIn("U2");
		Heard profile = call(l -> bandManager.getProfile(l));
		assertSuccess(profile);
		assertEquals("U2", profile.data().optString("user_key"));
	}
}
