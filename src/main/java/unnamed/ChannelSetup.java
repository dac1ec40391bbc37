/*
 * Four setters, each writing one fixed Russian description onto a NotificationChannel the caller
 * builds; each changes only the description, so they can be called in any order with other channel
 * settings.
 */
package unnamed;

import android.app.NotificationChannel;

/**
 * Descriptions of the app's notification channels, as the system settings show them.
 */
public abstract class ChannelSetup {

    /**
     * setDescription on NotificationChannel exists only from API 26, so callers must check the
     * level first.
     */
    public static void describeUpdates(NotificationChannel channel) {
        channel.setDescription("Новая версия ZalneRen: скачана или вышла");
    }

    public static void describeAccount(NotificationChannel channel) {
        channel.setDescription("Подписка закончилась или снова действует");
    }

    public static void describeProtection(NotificationChannel channel) {
        channel.setDescription("Система выключила VPN или не дала его включить");
    }

    public static void describeOwner(NotificationChannel channel) {
        channel.setDescription("Сводка владельца: у людей беда");
    }
}
