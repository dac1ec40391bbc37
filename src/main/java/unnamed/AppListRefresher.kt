/*
 * After a 5-second pause, compares the user's saved bypass and call-tunnel app lists, plus
 * packages recorded as newly installed, with the lists inside the running config. If nothing
 * relevant changed, it drops the consumed packages and returns. Otherwise it writes the new lists
 * and the fresh packages into a copy of the config and asks the service to rebuild. appsStale
 * marks a check that was postponed. appsInstalled is shared with AppEventReceiver and locked on
 * every access.
 */
package unnamed

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.zalneren.vpn.ZalneRenVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Через 5 с сверяет списки приложений мимо туннеля с текущим конфигом и при расхождении
 * или новых пакетах поднимает туннель с новым списком. */
class AppListRefresher(val service: ZalneRenVpnService, val tag: String) {
    suspend fun run() {
        delay(5_000L)
        if (ZalneRenVpnService.state != "connected" || service.rebuilding) {
            // Туннель не стоит: если он поднимается, проверку отложим до подъёма, иначе снимок новых пакетов не нужен.
            service.appsStale = ZalneRenVpnService.state == "connecting" || service.rebuilding
            if (!service.appsStale) synchronized(service.appsInstalled) { service.appsInstalled.clear() }
            Log.i("ZalneRenVpn", "$tag: туннель ${ZalneRenVpnService.state} — список приложений проверю, когда встанет")
            return
        }
        val way = service.obfuscationOf(service.connectedWay)
        if (way == "dns") {
            service.appsStale = true
            Log.i("ZalneRenVpn", "$tag: туннель на ступени DNS — список приложений не трогаю до следующего подъёма")
            return
        }
        // The ladder config takes priority over lastConfig. With neither, or with unreadable saved
        // lists, the check ends quietly and appsInstalled is left as it is.
        val full = service.ladderConfig ?: service.lastConfig ?: return
        val myApps = withContext(Dispatchers.IO) { service.loadAppLists() } ?: return
        val directNow = parseStringList(full, "direct_apps")
        val tunnelNow = parseStringList(full, "call_tunnel_apps")
        val video = (way == "video")
        val desired = selectApps(video, myApps.directApps, myApps.callTunnelApps)
        // Новые пакеты, которые должны пойти мимо туннеля.
        val snapshot: List<String> = synchronized(service.appsInstalled) { service.appsInstalled.toList() }
        // New packages outside desired do not count, but they stay in snapshot and are removed
        // along with the rest below.
        val freshNames = snapshot.filter { it in desired }
        // The lists are compared as sets, so a different order or duplicates alone never trigger a
        // rebuild.
        val sameLists = myApps.directApps.toSet() == directNow.toSet() &&
            myApps.callTunnelApps.toSet() == tunnelNow.toSet()
        if (sameLists && freshNames.isEmpty()) {
            // Only the snapshot is removed, so packages the receiver adds after the snapshot was
            // taken wait for the next run.
            synchronized(service.appsInstalled) { service.appsInstalled.removeAll(snapshot.toSet()) }
            Log.i("ZalneRenVpn", "$tag: список мимо туннеля не изменился (${myApps.directApps.size})")
            return
        }
        // Списки разные, но на этой ступени итоговый набор тот же — пересборку откладываем.
        if (desired == selectApps(video, directNow, tunnelNow) && freshNames.isEmpty()) {
            synchronized(service.appsInstalled) { service.appsInstalled.removeAll(snapshot.toSet()) }
            service.appsStale = true
            Log.i("ZalneRenVpn", "$tag: на этой ступени (${service.modeName(way)}) мимо туннеля то же — не перестраиваю")
            return
        }
        val effApps = try {
            JSONObject(full).put("direct_apps", JSONArray(myApps.directApps))
                .put("call_tunnel_apps", JSONArray(myApps.callTunnelApps))
                .put("fresh_apps", JSONArray(freshNames)).toString()
        } catch (_: Throwable) { return }
        Log.i("ZalneRenVpn", "$tag: мимо туннеля ${directNow.size} → ${myApps.directApps.size}" +
            (if (freshNames.isNotEmpty()) ", новый номер: ${freshNames.joinToString()}" else "") +
            " — поднимаю туннель с новым списком")
        // The snapshot is cleared only when the rebuild reports success; otherwise the fresh
        // packages stay for the next check.
        if (service.rebuildForApps(effApps)) {
            synchronized(service.appsInstalled) { service.appsInstalled.removeAll(snapshot.toSet()) }
        }
    }

    companion object {
        // На ступени video мимо туннеля не идут приложения из WHITELIST_TUNNEL_APPS и из списка звонков.
        fun selectApps(video: Boolean, directApps: List<String>, callApps: List<String>): Set<String> =
            if (video) directApps.filter {
                it !in ZalneRenVpnService.WHITELIST_TUNNEL_APPS && it !in callApps
            }.toSet() else directApps.toSet()

        /**
         * A missing key, a non-array value or unparsable JSON gives an empty list.
         */
        fun parseStringList(json: String, key: String): List<String> = try {
            JSONObject(json).optJSONArray(key)?.let { array ->
                mutableListOf<String>().apply { for (i in 0 until array.length()) add(array.optString(i)) }
            }.orEmpty()
        } catch (_: Throwable) { emptyList() }
    }
}
