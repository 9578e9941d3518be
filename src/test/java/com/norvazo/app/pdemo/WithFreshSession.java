package com.norvazo.app.pdemo;

import com.norvazo.app.assist.UserSession;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;

/**
 * Base of the app's screen tests. The session singleton outlives a test class, so after each test
 * its printer is disconnected and every field is set back to a new session's value.
 */
public abstract class WithFreshSession {
	@After
	public void resetSession() throws IllegalAccessException {
		UserSession session = UserSession.getInstance();
		if (session.escposPrinter != null) {
			session.escposPrinter.disconnectPrinter();
		}
		UserSession fresh = new UserSession();
		// getFields gives only public fields, so other state of the session is not reset.
		for (Field field : UserSession.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.set(session, field.get(fresh));
			}
		}
	}
}
