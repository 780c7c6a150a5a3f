/*
 * Checks that the first App Set ID request returns "" with scope 0 while the fetch runs, and that
 * once the main looper has run, a non-empty id with scope 1 is cached and returned unchanged.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.evrivel.unreal.EngineExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSetManagerTest {

    @Test
    public void idIsFetchedOnceThenServedFromTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", AppSetManager.getAppSetId(context));
        assertEquals(0, AppSetManager.getAppSetIdScope(context));

        // await idles the main looper every 50 ms for up to 5000 ms, letting the asynchronous
        // result arrive.
        EngineExample.await(() -> !AppSetManager.getAppSetId(context).isEmpty(), 5000);
        String id = AppSetManager.getAppSetId(context);
        assertFalse(id.isEmpty());
        assertEquals(1, AppSetManager.getAppSetIdScope(context));
        assertEquals(id, AppSetManager.getAppSetId(context));
    }
}
