package unnamed;

import android.app.NotificationChannel;

/**
 * Importance 4 is IMPORTANCE_HIGH and 3 is IMPORTANCE_DEFAULT. The ids must stay stable, because
 * user settings stay with the old channel id.
 */
public abstract class NotificationChannels {
  public static NotificationChannel createAccountChannel() {
    return new NotificationChannel("zalneren_account", "Подписка", 4);
  }

  public static NotificationChannel createOwnerChannel() {
    return new NotificationChannel("zalneren_owner", "Надзор", 4);
  }

  public static NotificationChannel createProtectionChannel() {
    return new NotificationChannel("zalneren_protection", "VPN выключен", 4);
  }

  public static NotificationChannel createSupportChannel() {
    return new NotificationChannel("zalneren_support", "Поддержка", 4);
  }

  public static NotificationChannel createUpdatesChannel() {
    return new NotificationChannel("zalneren_updates", "Обновления", 3);
  }

  public static void setSupportDescription(NotificationChannel channel) {
    channel.setDescription("Ответ поддержки на ваше сообщение");
  }
}
