/*
 * Checks the channels that NotificationChannels builds: account and protection at high importance,
 * updates at default importance, and the fixed ids zalneren_account and zalneren_updates; the
 * update notice in SelfUpdateTest is posted under the latter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {

    @Test
    public void alertsAreHighAndUpdatesDefaultOnStableIds() {
        NotificationChannel account = NotificationChannels.createAccountChannel();
        NotificationChannel updates = NotificationChannels.createUpdatesChannel();
        assertEquals("zalneren_account", account.getId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, account.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, NotificationChannels.createProtectionChannel().getImportance());
        assertEquals("zalneren_updates", updates.getId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, updates.getImportance());
    }
}
