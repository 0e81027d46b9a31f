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
		clear(ChronoSettingsStore.class, "sChronoSettingsStore");
		clear(ChronoDataStore.class, "sChronoDataStore");
		clear(BulletLookupTable.class, "sBulletLookupTable");
		Field error = HomeFragment.class.getDeclaredField("sError");
		error.setAccessible(true);
		error.set(null, false);
		for (String name : new String[] { "sWeight", "sShowPF", "sShowMore", "sError" })
		{
			Field field = NewGroupFragment.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("sWeight") ? (Object) 0f : false);
		}
		Field sort = SavedGroupsFragment.class.getDeclaredField("gSortNewestFirst");
		sort.setAccessible(true);
		sort.set(null, true);
		for (String flag : new String[] {"sEdit", "sShowMore", "sShowPF"})
		{
			Field field = SavedGroupFragment.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.set(null, false);
		}
	}

	private static void clear(Class<?> cls, String name) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
