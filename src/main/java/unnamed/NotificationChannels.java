/*
 * Factories for five notification channels, each with a fixed ID and display name. Four use high
 * importance and the updates channel uses default importance. The support channel's description is
 * set by a separate method, not in its factory.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannels {
  public static NotificationChannel createAccountChannel() {
    // High importance allows sound and heads-up display. After a device registers a channel, its
    // importance can no longer be changed by recreating it with the same ID.
    return new NotificationChannel("zalneren_account", "Подписка", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createOwnerChannel() {
    return new NotificationChannel("zalneren_owner", "Надзор", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createProtectionChannel() {
    return new NotificationChannel("zalneren_protection", "VPN выключен", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createSupportChannel() {
    return new NotificationChannel("zalneren_support", "Поддержка", NotificationManager.IMPORTANCE_HIGH);
  }

  public static NotificationChannel createUpdatesChannel() {
    // Default importance makes sound but does not show as heads-up.
    return new NotificationChannel("zalneren_updates", "Обновления", NotificationManager.IMPORTANCE_DEFAULT);
  }

  public static void setSupportDescription(NotificationChannel channel) {
    // This takes any channel; the text is support-specific.
    channel.setDescription("Ответ поддержки на ваше сообщение");
  }
}
