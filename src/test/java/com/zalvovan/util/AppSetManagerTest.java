package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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

        String id = "";
        for (int i = 0; i < 100 && id.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            id = AppSetManager.getAppSetId(context);
        }
        assertFalse(id.isEmpty());
        assertEquals(1, AppSetManager.getAppSetIdScope(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, AppSetManager.getAppSetId(context));
    }
}
