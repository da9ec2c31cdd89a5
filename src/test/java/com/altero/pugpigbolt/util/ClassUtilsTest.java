package com.altero.pugpigbolt.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassUtilsTest
{
	public static class Config {}

	public static class SpecialConfig extends Config {}

	public static class Provider
	{
		final Config config;
		final boolean aggregate;

		public Provider(Config config, boolean aggregate)
		{
			this.config = config;
			this.aggregate = aggregate;
		}
	}

	@Test
	public void matchesSubtypeArgumentAndUnboxedBoolean()
	{
		SpecialConfig config = new SpecialConfig();
		// Found through the default package, as App finds its modules.
		Provider provider = ClassUtils.instanceFromName("ClassUtilsTest$Provider", "com.altero.pugpigbolt.util",
				Provider.class, config, Boolean.TRUE);

		assertNotNull(provider);
		assertSame(config, provider.config);
		assertTrue(provider.aggregate);
	}

	@Test
	public void returnsNullWhenTheClassIsNotOfTheWantedType()
	{
		assertNull(ClassUtils.instanceFromName(Provider.class.getName(), null, Runnable.class, new Config(), true));
	}
}
