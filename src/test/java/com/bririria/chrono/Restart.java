package com.bririria.chrono;

import java.lang.reflect.Field;

/**
 * Test helper: drops the per-process singletons and static screen state, as a new process of
 * the app would start without them. Robolectric keeps static fields from one test to the next.
 */
public class Restart
{
	public static void app() throws Exception
	{
		set(ChronoSettingsStore.class, "sChronoSettingsStore", null);
		set(ChronoDataStore.class, "sChronoDataStore", null);
		set(BulletLookupTable.class, "sBulletLookupTable", null);
		set(HomeFragment.class, "sError", false);
		set(NewGroupFragment.class, "sWeight", 0f);
		for (String flag : new String[] {"sShowPF", "sShowMore", "sError"})
			set(NewGroupFragment.class, flag, false);
		set(SavedGroupsFragment.class, "gSortNewestFirst", true);
		for (String flag : new String[] {"sEdit", "sShowMore", "sShowPF"})
			set(SavedGroupFragment.class, flag, false);
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
