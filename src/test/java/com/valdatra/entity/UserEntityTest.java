/*
 * Creates a Member account and checks the lowercased username and password, login timestamps,
 * password changes, nickname update, delete and a duplicate username. It also checks that saving a
 * new account without a password fails with a message.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;

import junit.framework.TestCase;

public class UserEntityTest extends TestCase {

	public void testAccountLoginAndPassword() throws Exception {
		// The time suffix gives each run a username that has not been used yet.
		String name = "User" + System.currentTimeMillis();
		Member member = new Member();
		member.setUsername(name);
		member.setPassword("Secret");
		member.setUserType("admin");
		member.setNickname("Nick");
		member.save();
		Long key = member.getPK();
		assertNotNull(key);

		Member loaded = new Member(key);
		assertEquals("Nick", loaded.getNickname());
		// Username and password are stored lowercased, so "Secret" reads back as "secret".
		assertEquals(name.toLowerCase(), loaded.getUsername());
		assertEquals("secret", loaded.getPassword());
		assertNull(loaded.getCurrentLoginDt());

		// After two calls, both the current and the last login time have values.
		loaded.updateCurrentLoginDt();
		loaded.updateCurrentLoginDt();
		Member again = new Member(key);
		assertNotNull(again.getCurrentLoginDt());
		assertNotNull(again.getLastLoginDt());

		// changePassword returns false when the two new values differ or when the old password is
		// wrong.
		assertFalse(again.changePassword("secret", "new1", "new2"));
		assertFalse(again.changePassword("wrong", "new1", "new1"));
		assertTrue(again.changePassword("secret", "Tulip#42", "Tulip#42"));
		assertEquals("tulip#42", new Member(key).getPassword());
		// The stored password is "tulip#42", yet "Tulip#42" is accepted as the old password, so
		// the check does not depend on case.
		assertTrue(new Member(key).changePassword("Tulip#42", "new1", "new1"));

		again.setNickname("Nicky");
		again.save();
		assertEquals("Nicky", new Member(key).getNickname());
		again.delete();
		assertEquals(new Integer(0), new Database().getInteger("select count(*) from test_member where user_key = ?", new Object[] { key }));

		Member duplicate = new Member();
		duplicate.setUsername(name);
		duplicate.setPassword("x");
		duplicate.setUserType("admin");
		try {
			duplicate.save();
			fail();
		} catch (Exception e) {
			// security_users still holds exactly one row for the name: the earlier account's row
			// outlives the member delete, and the failed duplicate adds none.
			assertEquals(new Integer(1), new Database().getInteger("select count(*) from security_users where username = ?", new Object[] { name.toLowerCase() }));
		}
	}

	public void testNewAccountNeedsPassword() throws Exception {
		Member member = new Member();
		member.setUsername("nopassword");
		member.setUserType("admin");
		try {
			member.save();
			fail();
		} catch (RuntimeException e) {
			// The RuntimeException message has to contain "no password set".
			assertTrue(e.getMessage().indexOf("no password set") > -1);
		}
	}
}
