/*
 * One receiver class serves several registrations, and kind picks the behavior for each. Every
 * branch except the last casts target to the VPN service and changes its fields or wakes its
 * loops; the last one closes a web view activity. The receiver keeps no state of its own between
 * calls, so all lasting effects land on target.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.Log
import io.flutter.plugins.urllauncher.WebViewActivity
import org.zalneren.vpn.ZalneRenVpnService

/** Приёмник событий: kind 0 — новый пакет (не замена), 1 — будильник самоподъёма, 2 — выключение/включение экрана,
 * 3 — проверка сна (target — сервис), иначе — "close action" (target — WebViewActivity). */
class AppEventReceiver(val target: ContextWrapper, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            // Updates that replace an existing package are skipped, and a missing extra counts as
            // a fresh install.
            0 -> if (intent != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                intent.data?.schemeSpecificPart?.let { pkg ->
                    val s = target as ZalneRenVpnService
                    // appsInstalled is locked on its own monitor, the same one AppListRefresher
                    // takes before it reads or clears the set.
                    synchronized(s.appsInstalled) { s.appsInstalled.add(pkg) }
                    s.appsChanged("поставлено $pkg")
                }
            }
            1 -> {
                val s = target as ZalneRenVpnService
                s.retryWake = s.holdAwake("самоподъём", s.RETRY_ALARM_WAKE_MS)
                Log.i("ZalneRenVpn", "будильник самоподъёма прозвенел")
                // trySend does not suspend, so the kick is sent without blocking the broadcast
                // thread.
                s.retryKick.trySend(Unit)
            }
            2 -> {
                val s = target as ZalneRenVpnService
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    s.armSleepWatch(true)
                } else {
                    s.disarmSleepWatch()
                    s.sleepCallHealsInDark = 0
                    s.sleepDirectHealsInDark = 0
                    s.freezeWake?.trySend(Unit)
                    s.callBoost?.kick?.trySend(Unit)
                    s.kickAliveCheck("экран включили")
                    Thread(ServiceCallTask(s, 5)).start()
                }
            }
            3 -> (target as ZalneRenVpnService).onSleepWatch()
            else -> if ("close action" == intent?.action) (target as WebViewActivity).finish()
        }
    }
}
