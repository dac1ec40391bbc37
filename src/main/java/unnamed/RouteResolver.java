/*
 * Decides, for each installed app other than this one, whether its traffic goes direct or through
 * the tunnel, and returns the direct list together with the direct apps that the log reports as
 * still tunnelled under the whitelist mode. resolveRoutes first hashes a fingerprint of installed
 * packages, saved choices, browsers and the given list, and reuses the stored result when the
 * fingerprint matches. Otherwise classifyPackages runs each package through an ordered chain of
 * rules: saved choices, uid sharing, fixed package sets, signing-certificate digests,
 * component-name prefixes and a name pattern. Certificate digests and component names are kept per
 * package in a static in-memory cache that is invalidated by update time. Saved choices are read
 * from one preferences file, and the last result is written to another.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static; abstract only stops direct instantiation.
 */
public abstract class RouteResolver {

    /**
     * Preferences file holding the user's per-package choices, keyed by package name with the
     * values "direct" or "tunnel".
     */
    private static final String PREFS_NAME = "zalneren_app_routes";
    /**
     * Separate preferences file for the last computed result, so clearing it never touches the
     * user's saved choices.
     */
    private static final String CACHE_PREFS = "zalneren_app_routes_auto";
    /**
     * Single key under CACHE_PREFS; each new result overwrites the previous one.
     */
    private static final String CACHE_KEY = "last";
    private static final String TAG = "ZalneRenRoutes";

    /**
     * Installed packages in this set go direct by the list rule in classifyPackages, the same rule
     * as names passed by the caller. Earlier rules still win, such as a saved tunnel choice, a
     * shared uid, the browser sets or the foreign set.
     */
    public static final Set directPackages = CollectionSets.setOf(
            new String[]{
                    "ru.mts.mymts",
                    "ru.leroymerlin.mobile",
                    "com.allgoritm.youla",
                    "ru.x5.omni",
                    "com.zvooq.openplay",
                    "com.edadeal.android",
                    "biz.growapp.winline",
                    "com.sdkit.search.app",
                    "ru.yandex.searchplugin",
                    "ru.yandex.yandexmaps",
                    "ru.yandex.yandexnavi",
                    "ru.yandex.taxi",
                    "ru.yandex.translate",
                    "ru.vtb24.mobilebanking.android",
                    "ru.letobank.Prometheus",
                    "ru.sovcomcard.halva.v1",
                    "ru.mts.money"
            }
    );
    /**
     * Consulted near the end of the chain, after developer digests and the bank set, so an app
     * here that also matches an earlier rule is decided by that rule.
     */
    public static final Set russianCatalogPackages = CollectionSets.setOf(
            new String[]{
                    "club.chizhik",
                    "com.avito.android",
                    "com.dartit.RTcabinet",
                    "rostelecom.id.abonent",
                    "com.gnivts.selfemployed",
                    "com.lamoda.lite",
                    "com.octopod.russianpost.client.android",
                    "com.programmisty.emiasapp",
                    "info.emias.spb",
                    "com.openbank",
                    "com.tochka.bank",
                    "com.uma.musicvk",
                    "gpm.tnt_premier"
            }
    );

    /**
     * Checked after the developer-digest rule and before the catalog set. A few names also appear
     * in directPackages, whose earlier list rule decides them first.
     */
    public static final Set sbpBankPackages = CollectionSets.setOf(
            new String[]{
                    "cb.ibank",
                    "com.banksoyuz.artsofte",
                    "com.bifit.atbbank",
                    "com.bifit.mobile.citizen.MCBank",
                    "com.bifit.mobile.citizen.belsocbank",
                    "com.bifit.mobile.citizen.efbank",
                    "com.bifit.mobile.citizen.icbru",
                    "com.bifit.mobile.citizen.invb",
                    "com.bifit.mobile.citizen.kbnk",
                    "com.bifit.mobile.citizen.mbb",
                    "com.bifit.mobile.citizen.moskb",
                    "com.bifit.mobile.citizen.nkbank",
                    "com.bifit.mobile.citizen.okbank",
                    "com.bifit.mobile.citizen.tenderbank",
                    "com.bifit.mobile.citizen.thbank",
                    "com.bifit.mobile.citizen.zarech",
                    "com.bifit.mobile.private.bbr",
                    "com.bifit.nrb",
                    "com.bifit.pmobile.isbank",
                    "com.bifit.vfbank",
                    "com.bpc.crossplatform_trading.bpc_trading",
                    "com.bssys.aversretail",
                    "com.bssys.gutaretail",
                    "com.bssys.novikomretail",
                    "com.bssys.roscapretail",
                    "com.bssys.stroylesretail",
                    "com.bssys.uralfdretail",
                    "com.bssys.vbrrretail",
                    "com.compassplus.mobicash.customer",
                    "com.credituralbank.CUBmobilenew",
                    "com.energobank.digital",
                    "com.finservice.mobile",
                    "com.hicebank.android",
                    "com.idamob.tinkoff.android",
                    "com.idamobile.android.LockoBank",
                    "com.inbank.mobilebank",
                    "com.intervale.sbp.atlas",
                    "com.isimplelab.ibank.chelind",
                    "com.isimplelab.ibank.kubankredit",
                    "com.isimplelab.ibank.solidarnost",
                    "com.isimplelab.ibank.toyota",
                    "com.isimplelab.ionic.kazan.fl",
                    "com.isimplelab.ionic.round.prod",
                    "com.isimplelab.ionic.slavia.prod",
                    "com.isimplelab.ionic.standart",
                    "com.isimplelab.isimpleceo.uglemet",
                    "com.isimplelab.isimplemobile.payjet",
                    "com.ltech.unistream",
                    "com.metkombank.mobile",
                    "com.mifors.izhcombank",
                    "com.mmonline.mobile",
                    "com.openwaygroup.ic.panda.poidem",
                    "com.priobank.prio",
                    "com.snb.online",
                    "com.tatsotsbank.dbomobile",
                    "com.timerbank.retail",
                    "com.yandex.bank",
                    "cz.bsc.rc",
                    "logo.com.mbanking",
                    "ru.akbars.mobile",
                    "ru.albank.online.aebit",
                    "ru.alfabank.mobile.android",
                    "ru.artsofte.russiafl",
                    "ru.avangard.sbp_client",
                    "ru.bank_hlynov.xbank",
                    "ru.bankuralsib.mb.android",
                    "ru.bcs.bcsbank",
                    "ru.briginvest.sense",
                    "ru.bspb",
                    "ru.centrinvest.mobilebanking2018",
                    "ru.chelyabinvestbank.investpay",
                    "ru.elplat.elplat2",
                    "ru.emb.android",
                    "ru.finambank.app",
                    "ru.ftc.faktura.absolutbank",
                    "ru.ftc.faktura.agropromkredit",
                    "ru.ftc.faktura.agroros",
                    "ru.ftc.faktura.akcept",
                    "ru.ftc.faktura.akibank",
                    "ru.ftc.faktura.alefbank",
                    "ru.ftc.faktura.alexbank",
                    "ru.ftc.faktura.baikalinvestbank",
                    "ru.ftc.faktura.banksaratov",
                    "ru.ftc.faktura.bgfbank",
                    "ru.ftc.faktura.derzhava",
                    "ru.ftc.faktura.dolinsk",
                    "ru.ftc.faktura.etbank",
                    "ru.ftc.faktura.expobank",
                    "ru.ftc.faktura.finbank",
                    "ru.ftc.faktura.forshtadt",
                    "ru.ftc.faktura.gaztransbank",
                    "ru.ftc.faktura.intesabank",
                    "ru.ftc.faktura.iturup",
                    "ru.ftc.faktura.kbb",
                    "ru.ftc.faktura.kbhmb",
                    "ru.ftc.faktura.kremlevskiy",
                    "ru.ftc.faktura.lanta",
                    "ru.ftc.faktura.maritimebank",
                    "ru.ftc.faktura.mfkbank",
                    "ru.ftc.faktura.moscombank",
                    "ru.ftc.faktura.multibank",
                    "ru.ftc.faktura.nipbank",
                    "ru.ftc.faktura.nokss",
                    "ru.ftc.faktura.novobank",
                    "ru.ftc.faktura.ns",
                    "ru.ftc.faktura.nsbank",
                    "ru.ftc.faktura.nskbl",
                    "ru.ftc.faktura.orbank",
                    "ru.ftc.faktura.primsoc",
                    "ru.ftc.faktura.pskb",
                    "ru.ftc.faktura.razvitiestolica",
                    "ru.ftc.faktura.resokreditbank",
                    "ru.ftc.faktura.rostfinance",
                    "ru.ftc.faktura.sdm",
                    "ru.ftc.faktura.siab",
                    "ru.ftc.faktura.solidbank",
                    "ru.ftc.faktura.tkbbank",
                    "ru.ftc.faktura.united",
                    "ru.ftc.faktura.venetsbank",
                    "ru.ftc.faktura.vesta",
                    "ru.ftc.faktura.vlbb",
                    "ru.ftc.faktura.zemskybank",
                    "ru.gazprombank.android.mobilebank.app",
                    "ru.gebank.ib",
                    "ru.ibam.retailmobile",
                    "ru.ipb.ubsmobile",
                    "ru.isfront.android.kt",
                    "ru.krk.ubsmobile",
                    "ru.mcbankrus.MCBankRus",
                    "ru.mkb.mobile",
                    "ru.mts.money",
                    "ru.nbd.android",
                    "ru.otpbank.mobile",
                    "ru.raiffeisennews",
                    "ru.rosdorbank.physical",
                    "ru.rshb.dbo",
                    "ru.rubank.ubsmobile",
                    "ru.rusnarbank.correqts.retail",
                    "ru.sberbankmobile",
                    "ru.sbi.android",
                    "ru.simpls.brs2.mobbank",
                    "ru.skbbank.ib",
                    "ru.sngb.dbo.client.android",
                    "ru.sovcomcard.halva.v1",
                    "ru.unicredit.android",
                    "ru.uralprombank.mobilebanknew.googleplay",
                    "ru.vtb24.mobilebanking.android",
                    "ru.vtkbank.android",
                    "ru.yoo.money",
                    "ru.zenit.android",
                    "ru.zhuck.webapp"
            }
    );

    /**
     * Installed packages here go to the tunnel, and this check runs before the caller's list, so
     * listing one of them does not make it direct. A listed name from this set that is not
     * installed still reaches the direct output through the unknown-name step in resolveRoutes.
     */
    public static final Set foreignPackages = CollectionSets.setOf(
            new String[]{
                    "org.telegram.messenger",
                    "org.thunderdog.challegram",
                    "com.whatsapp",
                    "com.whatsapp.w4b",
                    "com.instagram.android",
                    "com.instagram.barcelona",
                    "com.facebook.katana",
                    "com.facebook.lite",
                    "com.facebook.orca",
                    "com.twitter.android",
                    "com.google.android.youtube",
                    "com.google.android.apps.youtube.music",
                    "com.google.android.gms",
                    "com.android.vending",
                    "com.google.android.gm",
                    "com.google.android.googlequicksearchbox",
                    "com.google.android.apps.maps",
                    "com.zhiliaoapp.musically",
                    "com.pinterest",
                    "com.discord",
                    "com.viber.voip",
                    "org.thoughtcrime.securesms",
                    "com.snapchat.android",
                    "com.reddit.frontpage",
                    "tv.twitch.android.app",
                    "com.spotify.music",
                    "com.netflix.mediaclient",
                    "com.linkedin.android",
                    "com.openai.chatgpt",
                    "com.anthropic.claude",
                    "us.zoom.videomeetings",
                    "com.microsoft.teams"
            }
    );

    /**
     * Fixed browser set sent to the tunnel. It is consulted after the single browser-prefix rule
     * that sends one browser direct.
     */
    public static final Set browserPackages = CollectionSets.setOf(
            new String[]{
                    "com.android.chrome",
                    "org.mozilla.firefox",
                    "com.opera.browser",
                    "com.microsoft.emmx",
                    "com.sec.android.app.sbrowser",
                    "com.huawei.browser",
                    "com.brave.browser",
                    "com.mi.globalbrowser"
            }
    );

    // SHA-256 of a signing certificate -> developer name
    public static final Map developerNames = CollectionUtils.mapOf(
            new ObjectPair[]{
                    new ObjectPair("aca405ded8b25cb2e8c6da69425d2b4307d087c1276fc06ad5942731ccc51dba", "Яндекс"),
                    new ObjectPair("057d974412032066f1b5edb1fdb550f71854189815c806b27c4d486fb4f1ef32", "ВКонтакте"),
                    new ObjectPair("0bc473ae8f9488d0d610a3434880d11c198a81b91867a456ab373150e62d807e", "Одноклассники"),
                    new ObjectPair("661f20828ef780de0b79bc59f26a30864316355f30e4f91cfa14a20791839914", "RuStore"),
                    new ObjectPair("afc21cf8067808a4022e15bf658699eee5a2023f5e241cd5f35a1a4cf809bbe5", "Юла"),
                    new ObjectPair("5df281c2e6e94a80d769679a32c0318df6855c90f511785676ebfe892b40d9d8", "Т-Банк"),
                    new ObjectPair("58bfa7d6fa3aa0d4e8de8a3e6ca8d5a33b376fc48b2176d37bbe58ea8cbc7a23", "Альфа-Банк"),
                    new ObjectPair("3292048c0ee1de6e1f5f5ad7e0329823345e13a4e04e6d2b2d48e74d6490f5f7", "МТС"),
                    new ObjectPair("c8fe81752c60f867f7801e4059a9989c660351d459323f22d9bc949182fd6d61", "Ozon"),
                    new ObjectPair("9588950fff4e9598e2b23eeb999bf58a033f7c54badf6a8acda22dcd79e164bc", "Wildberries"),
                    new ObjectPair("772b1e424b281006a1a2b4ab6c0f428de7550e4958b685956185af9f942b76de", "X5"),
                    new ObjectPair("8527ac9717ae6b561d67e9e76d6eb10d01aa63281bf5256896aec540292a3a89", "Салют"),
                    new ObjectPair("a17e9fed433688971fdc6837b841b32e058c5bc171df553543042393b5c0fa77", "Звук"),
                    new ObjectPair("51ccadf967c6eec705ac6f62c7f0d98d79c6dc827dc6a947a9c1c15997c9442d", "Едадил"),
                    new ObjectPair("ea89f71cbfe1f1a0f0c36d7825ef18969bad0b0310a64f4183814bd5ddcb1adc", "Лемана Про"),
                    new ObjectPair("83cdf80ffe9181dd598571482662b05c06a4f59a5180002d023816841e5e222c", "Ашан"),
                    new ObjectPair("c808c534ca149251b19d09bef9cd9558db5fa6e0ed1081835e273568b0aaa3fa", "Госуслуги"),
                    new ObjectPair("36a6efbddf15bcc8e082af29da832222bb14aeb9b86524a8572aa98ebe9e0631", "Кредит Европа"),
                    new ObjectPair("2f4bc246f32f452c8df5025db51ed6273518f80a0b29d6cb662a49aabdeb8394", "Winline")
            }
    );
    /**
     * Component-name prefixes: a non-system app that declares any activity, service, receiver or
     * provider whose name starts with one of these is sent direct, provided no earlier rule
     * decided it.
     */
    public static final List rustorePrefixes = CollectionUtils.listOf(
            new String[]{
                    "ru.rustore.sdk.",
                    "ru.mts."
            }
    );

    /**
     * Matches "ru" as a whole dot-separated segment anywhere in the package name, or one of four
     * fixed leading prefixes followed by a dot; used only as the last rule.
     */
    public static final RegexHolder russianNamePattern = new RegexHolder("(^|\\.)ru(\\.|$)|^(com\\.yandex|ru\\.yandex|com\\.vk|com\\.vkontakte)\\.");
    /**
     * Shared across calls and threads, keyed by package name, holding PackageScan entries; all
     * access synchronizes on the map itself. Nothing here removes entries, and a stale entry is
     * only replaced when the package's update time changes.
     */
    public static final HashMap signatureCache = new HashMap();

    /**
     * Returns a SplitConfig of the sorted direct package names and the sorted subset of installed
     * direct apps whose third RouteDecision flag is false. packageNames may name packages that are
     * not installed; those go direct unless saved as tunnel.
     */
    public static SplitConfig resolveRoutes(Context context, List packageNames) {
        // Throws NullPointerException at once if context is null.
        context.getClass();
        // Monotonic start time, used only for the elapsed milliseconds in the log lines.
        long started = SystemClock.elapsedRealtime();

        // A null fingerprint means it could not be built; both the cache read and the cache write
        // are then skipped.
        String stamp = stamp(context, packageNames);
        if (stamp != null) {
            SplitConfig out = null;
            // Any failure reading or parsing the stored JSON is swallowed, so a corrupt entry just
            // leads to recomputation.
            try {
                SharedPreferences cachePrefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
                String cachedJson = cachePrefs.getString(CACHE_KEY, null);

                // With no stored string there is no hit and the code falls through to full
                // classification.
                JSONObject jfo = (cachedJson != null) ? new JSONObject(cachedJson) : null;

                // The stored stamp must equal the fresh one exactly; any change to an installed
                // package, saved choice, browser set or the list forces recomputation.
                if (jfo != null && SelfUpdateUtils.areEqual(jfo.optString("stamp"), stamp)) {
                    List lst = optStringList(jfo, "direct");
                    List lst1 = optStringList(jfo, "call");

                    out = new SplitConfig(lst, lst1);
                }
            } catch (Throwable th) {
            }
            // A cache hit skips classifyPackages entirely, including all PackageManager signature
            // and component queries.
            if (out != null) {
                Log.i(TAG, "авто: пакеты и поправки прежние — список мимо туннеля из памяти (" + out.directApps.size() + " имён); за " + (SystemClock.elapsedRealtime() - started) + " мс");

                return out;
            }
        }

        // Keyed by installed package name in getInstalledPackages order; the map has one entry for
        // each installed package other than this one.
        LinkedHashMap classify = classifyPackages(context, packageNames);
        // Read here only to find tunnel choices; classifyPackages reads the same preferences again
        // for its own rules.
        Map saved = loadSavedRoutes(context);

        LinkedHashMap tunnelEntries = new LinkedHashMap();

        // Only tunnel choices matter here: they stop a listed but uninstalled name from being
        // added to the direct list below.
        for (Map.Entry entry : (Set<Map.Entry>) saved.entrySet()) {
            if (SelfUpdateUtils.areEqual((String) entry.getValue(), "tunnel")) {
                tunnelEntries.put(entry.getKey(), entry.getValue());
            }
        }

        Set tunnelPackages = tunnelEntries.keySet();
        ArrayList unknown = new ArrayList();
        Iterator iterator = packageNames.iterator();

        // listed names that are not installed and not pinned to the tunnel
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            // Empty names are skipped. A name counts as unknown when getInstalledPackages did not
            // report it, either because it is absent or because it is not visible to this app.
            // Example: list ["a.b", "c.d"], with "a.b" installed and "c.d" saved as tunnel, gives
            // an empty unknown list.
            if (name.length() > 0 && !classify.containsKey(name) && !tunnelPackages.contains(name)) {
                unknown.add(name);
            }
        }

        LinkedHashMap directEntries = new LinkedHashMap();

        for (Map.Entry entry : (Set<Map.Entry>) classify.entrySet()) {
            if (((RouteDecision) entry.getValue()).direct) {
                directEntries.put(entry.getKey(), entry.getValue());
            }
        }

        // This local shadows the static directPackages field, which this method does not use.
        Set directPackages = directEntries.keySet();
        // Unknown names and installed direct apps are disjoint, since unknown excludes installed
        // names. The TreeSet sorts and removes duplicates: unknown ["z.x"] plus direct {"c.d",
        // "a.b"} gives ["a.b", "c.d", "z.x"].
        List unknownMayDirect = CollectionUtils.plus(unknown, directPackages);
        TreeSet sortedDirect = new TreeSet();
        CollectionUtils.toCollection(unknownMayDirect, sortedDirect);
        List<String> direct = CollectionUtils.toList(sortedDirect);

        LinkedHashMap safeEntries = new LinkedHashMap();

        // Only installed apps can enter this second list, so unknown names appear in direct but
        // never in callList.
        for (Map.Entry entry : (Set<Map.Entry>) classify.entrySet()) {
            RouteDecision decision = (RouteDecision) entry.getValue();

            // The third flag is true only for the developer-digest rule, and not for one excluded
            // developer name, so those apps are left out of callList while every other direct
            // decision is included.
            if (decision.direct && !decision.pinned) {
                safeEntries.put(entry.getKey(), entry.getValue());
            }
        }

        Set safeDirectPackages = safeEntries.keySet();
        List<String> callList = CollectionUtils.sorted(safeDirectPackages);

        // Logs counts only: the direct apps out of all installed, the unseen listed names, the
        // size of callList and the elapsed time.
        Log.i(TAG, "авто: мимо туннеля " + directPackages.size() + " из " + classify.size() + " установленных (+" + unknown.size() + " имён готового списка, которых не видно); на «Белых списках» из них в туннель " + callList.size() + "; за " + (SystemClock.elapsedRealtime() - started) + " мс");

        SplitConfig result = new SplitConfig(direct, callList);

        // The result is stored only alongside a valid fingerprint, so the read branch can check it
        // on the next call.
        if (stamp != null) {
            try {
                // Same three keys the read branch parses: "stamp" for comparison, and "direct" and
                // "call" for the two lists.
                JSONObject out = new JSONObject()
                        .put("stamp", stamp)
                        .put("direct", new JSONArray(direct))
                        .put("call", new JSONArray(callList));

                // apply() writes asynchronously; the result is returned whether or not the write
                // has finished.
                context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(CACHE_KEY, out.toString())
                        .apply();
            } catch (Throwable th) {
                // A failed write is logged and ignored; the next call simply recomputes.
                Log.w(TAG, "итог авто-списка не запомнился", th);
            }
        }

        return result;
    }

    /**
     * Reads a JSON array under the given key as a list of strings; a missing key or a non-array
     * value yields an empty list rather than null.
     */
    public static final List optStringList(JSONObject jfo, String str) {
        JSONArray jfo2 = jfo.optJSONArray(str);

        Object out;

        if (jfo2 != null) {
            // Walks the array indexes in order and reads each element with optString, which turns
            // non-string values into text instead of failing.
            IntRange rng = MathUtils.range(0, jfo2.length());
            ArrayList arr = new ArrayList(IterableUtils.sizeOrDefault(rng));
            Iterator it = rng.iterator();

            while (true) {
                IntProgressionIterator iter = (IntProgressionIterator) it;
                if (!iter.hasNext) {
                    break;
                }
                arr.add(jfo2.optString(iter.nextInt()));
            }

            out = arr;

        } else {
            out = null;
        }
        // Callers always get a list, never null.
        if (out == null) {
            return CollectionsKt.emptyList();
        } else {
            return (List) out;
        }
    }

    // Fingerprint of the app, the list, saved choices, browsers and installed packages;
    // an unchanged fingerprint lets the stored result be reused.
    private static String stamp(Context context, List list) {
        // Any exception in the whole build returns null, which disables caching for that call.
        try {
            PackageManager pm = context.getPackageManager();
            // This app's own update time is included, so installing a new build of this app
            // invalidates the stored result.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            StringBuilder sb = new StringBuilder();

            // First line: own update time, then the sorted list joined with commas. Sorting makes
            // the caller's order irrelevant: ["b", "a"] and ["a", "b"] give the same text.
            sb.append(info.lastUpdateTime).append('\n').append(CollectionUtils.joinToString(CollectionUtils.sorted(list), ",", null, null, null, 62)).append('\n');

            // TreeMap orders the saved choices by package name, so the preferences iteration order
            // cannot change the fingerprint.
            Set storedRoutes = (new TreeMap(loadSavedRoutes(context))).entrySet();
            sb.append(CollectionUtils.joinToString(storedRoutes, ",", null, null, new TextFormatter(0), 30));
            sb.append('\n');

            // Detected browsers feed the browser rule in classifyPackages, so a browser install or
            // removal must change the fingerprint.
            Set browserSet = browserPackageNames(pm);
            sb.append(CollectionUtils.joinToString(CollectionUtils.sorted(browserSet), ",", null, null, null, 62));
            sb.append('\n');
            String pkg = context.getPackageName();
            pkg.getClass();
            // Other packages are sorted with KeyedComparator(0) before being appended, so the text
            // does not follow the order getInstalledPackages happens to return.
            List listOfOtherPackages = CollectionUtils.sortedWith(getOtherInstalledPackages(pm, pkg), new KeyedComparator(0));
            Iterator it1 = listOfOtherPackages.iterator();

            // One line per package in the form name:updateTime:uid:sharedUserId:flags, for example
            // "a.b:5:10123::0" for an unshared app. These are the inputs classifyPackages uses for
            // its cache check, the uid rule and the system-app test.
            while (it1.hasNext()) {
                PackageInfo pi = (PackageInfo) it1.next();
                ApplicationInfo appInfo = pi.applicationInfo;
                sb.append(pi.packageName);
                sb.append(':');
                sb.append(pi.lastUpdateTime);
                sb.append(':');
                int uid;
                if (appInfo != null) {
                    uid = appInfo.uid;
                } else {
                    // getOtherInstalledPackages only returns packages with non-null
                    // applicationInfo, so this fallback and the zero flags below do not occur for
                    // its list.
                    uid = -1;
                }
                sb.append(uid);
                sb.append(':');
                String sharedUserId = pi.sharedUserId;
                // An empty string stands for no shared user id, which keeps the line shape fixed.
                if (sharedUserId == null) {
                    sharedUserId = "";
                }

                sb.append(sharedUserId);
                sb.append(':');

                int appFlags = 0;
                if (appInfo != null) {
                    appFlags = appInfo.flags;
                }
                sb.append(appFlags);
                sb.append('\n');

            }


            String string = sb.toString();

            // Encoded as UTF-8 so the digest does not depend on the platform default charset.
            byte[] bytes = string.getBytes(Charsets.UTF_8);

            return sha256Hex(bytes);

        } catch (Throwable e) {
            // Logged at warning level; the caller then classifies from scratch and skips storing
            // the result.
            Log.w(TAG, "отпечаток приложений не собрался — считаю список заново", e);
            return null;
        }
    }

    /**
     * Returns the package names of activities that declare the MAIN action with the APP_BROWSER
     * category; any failure yields an empty set.
     */
    public static Set browserPackageNames(PackageManager pm) {
        try {
            Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.APP_BROWSER");
            // MATCH_ALL asks the platform not to filter the matching results.
            Iterable iterable = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);

            iterable.getClass();
            Iterable iterable1 = iterable;

            ArrayList lst = new ArrayList(IterableUtils.sizeOrDefault(iterable1));

            for (ResolveInfo ri : (Iterable<ResolveInfo>) iterable) {
                // An app with several matching activities adds its name more than once; toSet
                // collapses those duplicates.
                lst.add(ri.activityInfo.packageName);
            }

            return CollectionUtils.toSet(lst);
        } catch (Throwable e) {
            // With an empty set, the detected-browser rule in classifyPackages never fires and the
            // fingerprint gets an empty browser line.
            return SetsKt.emptySet();
        }
    }

    /**
     * Lists installed packages with flags 0, so no signatures or components are fetched here;
     * classifyPackages asks for those per package.
     */
    public static List getOtherInstalledPackages(PackageManager pm, String thisPackage) {
        try {
            Iterable installed = pm.getInstalledPackages(0);

            installed.getClass();
            Iterable iterable = installed;

            ArrayList result = new ArrayList();
            for (Object obj : iterable) {
                PackageInfo info = (PackageInfo) obj;
                // Drops packages without applicationInfo and this app itself, so neither is ever
                // classified.
                if (info.applicationInfo != null && !SelfUpdateUtils.areEqual(info.packageName, thisPackage)
                ) {
                    result.add(obj);
                }
            }

            return result;
        } catch (Throwable e) {
            Log.w(TAG, "список приложений не получили", e);
            // On failure classifyPackages sees no installed apps, so every listed name not saved
            // as tunnel lands in the direct list.
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Returns a map of package name to "direct" or "tunnel" from PREFS_NAME; any failure returns
     * an empty map.
     */
    public static Map loadSavedRoutes(Context context) {
        context.getClass();
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();

            all.getClass();
            Map<String, ?> input = all;

            ArrayList result = new ArrayList();
            for (Map.Entry<String, ?> entry : input.entrySet()) {
                Object obj = entry.getValue();
                String rawValueStr;
                // Non-string preference values, such as booleans, are treated as absent and
                // dropped.
                if (obj instanceof String) {

                    rawValueStr = (String) obj;

                } else {
                    rawValueStr = null;
                }

                String route = rawValueStr;
                ObjectPair pair;

                if (route != null) {

                    // Only the exact lowercase values are kept; "Direct" or "none" are ignored as
                    // if unset.
                    if (route.equals("direct") || route.equals("tunnel")) {
                        pair = new ObjectPair(entry.getKey(), route);

                    } else {
                        pair = null;
                    }
                } else {
                    pair = null;
                }
                if (pair != null) {
                    result.add(pair);
                }
            }

            return CollectionUtils.toMap(result);
        } catch (Throwable e) {
            return MapsKt.emptyMap();
        }
    }

    /**
     * MessageDigest must support SHA-256 on every Java platform, so the declared exception is not
     * expected in practice. The 32 digest bytes are each formatted by TextFormatter(1) and joined
     * without separators.
     */
    public static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        byte[] hash = digest.digest(bytes);

        return CollectionUtils.joinToString(hash, "", new TextFormatter(1));
    }

    /**
     * Decides a RouteDecision for every installed package except this one, in getInstalledPackages
     * order. The first matching rule wins, so the order of the else-if chain below sets priority.
     */
    public static LinkedHashMap classifyPackages(Context context, List packageNames) {
        context.getClass();
        packageNames.getClass();

        PackageManager pm = context.getPackageManager();

        // The caller's list as a set for constant-time membership checks in the list rule.
        Set packageNameSet = CollectionUtils.toSet(packageNames);
        Map savedRoutes = loadSavedRoutes(context);

        pm.getClass();
        // This local shadows the static browserPackages field, so the fixed set below is reached
        // as RouteResolver.browserPackages.
        Set<String> browserPackages = browserPackageNames(pm);

        String thisPackage = context.getPackageName();
        thisPackage.getClass();

        Iterable<PackageInfo> iterable1 = getOtherInstalledPackages(pm, thisPackage);

        // Sized from the package count, with a floor of 16.
        int capacity = MapsKt.mapCapacity(IterableUtils.sizeOrDefault(iterable1));

        if (capacity < 16) {
            capacity = 16;
        }

        LinkedHashMap<String, RouteDecision> result = new LinkedHashMap<>(capacity);
        Iterator<PackageInfo> iterator2 = iterable1.iterator();
        while (iterator2.hasNext()) {
            PackageInfo info = iterator2.next();
            ApplicationInfo appInfo = info.applicationInfo;
            // system app that is not an updated system app
            boolean isSystem = appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
            String pkg = info.packageName;
            pkg.getClass();
            // The update time is the cache validity key: an entry is reused only if it was
            // computed for this exact update time.
            long stamp = info.lastUpdateTime;
            HashMap syncCache = signatureCache;

            PackageScan probeResult;

            // Lookup and store are separate locked blocks, so two concurrent callers may scan the
            // same package, and the later put replaces the earlier one.
            synchronized (syncCache) {
                Object obj = syncCache.get(pkg);
                PackageScan probe = null;
                if (obj != null) {
                    PackageScan prev = (PackageScan) obj;
                    // A different update time means the app was reinstalled or updated, so its
                    // signatures and components are read again.
                    if (prev.timestamp == stamp) {
                        probe = prev;
                    }
                }

                probeResult = probe;
            }


            if (probeResult == null) {

                List<String> sha256List;
                try {
                    Signature[] sigs;
                    // API 28 and later use GET_SIGNING_CERTIFICATES and SigningInfo; older
                    // releases fall back to the GET_SIGNATURES flag.
                    PackageInfo pi = Build.VERSION.SDK_INT >= 28 ? pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES) : pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);

                    if (Build.VERSION.SDK_INT >= 28) {

                        SigningInfo si = pi.signingInfo;
                        if (si != null) {
                            // With several signers the current signers are used; with one, the
                            // certificate history is used, which includes earlier rotated
                            // certificates, so a match on any past key counts.
                            if (si.hasMultipleSigners()) {
                                sigs = si.getApkContentsSigners();
                            } else {
                                sigs = si.getSigningCertificateHistory();
                            }
                        } else {
                            sigs = null;
                        }
                    } else {
                        sigs = pi.signatures;
                    }

                    // A missing signature set becomes empty, which produces no digests and so no
                    // developer match.
                    if (sigs == null) {
                        sigs = new Signature[0];
                    }

                    Signature[] signatures = sigs;
                    ArrayList<String> sha256Hashes = new ArrayList(signatures.length);

                    for (Signature sig : signatures) {
                        byte[] bytes = sig.toByteArray();
                        String sha = sha256Hex(bytes);
                        sha256Hashes.add(sha);
                    }

                    sha256List = sha256Hashes;

                } catch (Throwable e) {
                    // Failures, such as a package removed between the listing and this query,
                    // produce no digests. The empty entry is still cached under the current update
                    // time, so it is not retried until that time changes.
                    sha256List = CollectionsKt.emptyList();
                }

                List digests;
                List scannedNames;
                // System apps that have not been updated never get a component scan; only their
                // digests are kept.
                if (!isSystem) {
                    boolean only;
                    // If any digest is a known developer key, the component scan is skipped: the
                    // developer rule runs before the component rule, so the names would not be
                    // needed.
                    if (!sha256List.isEmpty()) {

                        only = false;

                        for (String digest : sha256List) {
                            Map map = developerNames;

                            if (map.containsKey(digest)) {
                                only = true;
                                break;
                            }
                        }
                    } else {
                        only = false;
                    }
                    if (only) {

                        scannedNames = CollectionsKt.emptyList();
                    } else {

                        List allNamedComponents;

                        // names of all declared components, checked later for embedded SDK prefixes
                        try {
                            // MATCH_DISABLED_COMPONENTS includes components shipped disabled, so
                            // embedded ones that are switched off still count toward the prefix
                            // rule.
                            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                                    | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
                                    | PackageManager.MATCH_DISABLED_COMPONENTS);

                            ActivityInfo[] acts = pi.activities;
                            if (acts == null) {
                                acts = new ActivityInfo[0];
                            }
                            ActivityInfo[] actsArr = acts;
                            ArrayList activityNames = new ArrayList(actsArr.length);

                            for (ActivityInfo ai : actsArr) {
                                activityNames.add(ai.name);
                            }

                            ServiceInfo[] svcs = pi.services;
                            if (svcs == null) {
                                svcs = new ServiceInfo[0];
                            }
                            ServiceInfo[] svcsArr = svcs;
                            ArrayList serviceNames = new ArrayList(svcsArr.length);
                            for (ServiceInfo si : svcsArr) {
                                serviceNames.add(si.name);
                            }

                            ArrayList componentNames = CollectionUtils.plus(activityNames, serviceNames);

                            ActivityInfo[] recvs = pi.receivers;
                            if (recvs == null) {
                                recvs = new ActivityInfo[0];
                            }
                            ActivityInfo[] recvsArr = recvs;
                            ArrayList receiverNames = new ArrayList(recvsArr.length);

                            for (ActivityInfo ai : recvsArr) {
                                receiverNames.add(ai.name);
                            }

                            List allNames = CollectionUtils.plus(componentNames, receiverNames);

                            ProviderInfo[] provs = pi.providers;

                            if (provs == null) {
                                provs = new ProviderInfo[0];
                            }
                            ProviderInfo[] provsArr = provs;

                            ArrayList providerNames = new ArrayList(provsArr.length);

                            for (ProviderInfo pi2 : provsArr) {
                                providerNames.add(pi2.name);
                            }

                            allNamedComponents = CollectionUtils.plus(allNames, providerNames);

                        } catch (Throwable e) {

                            // A failed component query leaves no names, so the prefix rule cannot
                            // match this package.
                            allNamedComponents = CollectionsKt.emptyList();
                        }

                        scannedNames = allNamedComponents;
                    }

                    digests = sha256List;

                } else {

                    digests = sha256List;
                    scannedNames = CollectionsKt.emptyList();
                }

                // digests holds the certificate digests and scannedNames the component names.
                // Both are stored with the update time checked above.
                PackageScan computed = new PackageScan(stamp, digests, scannedNames);
                // Stored even when both lists are empty, so a package that yields nothing is not
                // queried again until it is updated.
                HashMap map = signatureCache;

                synchronized (map) {
                    map.put(pkg, computed);
                }

                probeResult = computed;
            }

            // own app uid (not a system uid) that is not shared with other packages
            int uidBase = 0;
            if (appInfo != null) {

                // Modulo 100000 strips the per-user offset, leaving the app id: uid 1010123 gives
                // 10123, which passes, while 1000 fails. Ids from 10000 upward are ordinary app
                // uids.
                int uidLow5 = appInfo.uid % 100000;

                // A sharedUserId also disqualifies the app, since routing by uid would move every
                // package that shares it.
                if (uidLow5 >= 10000 && info.sharedUserId == null) {
                    uidBase = 1;
                }
            }
            String pkg2 = info.packageName;
            pkg2.getClass();
            // The saved choice, if any, overrides every automatic rule below.
            String saved = (String) savedRoutes.get(info.packageName);
            Iterable<String> digests = probeResult.digests;

            List<String> componentNames = probeResult.componentNames;
            RouteDecision decision;

            // Priority order: saved choice, shared or system uid, browser rules, the foreign set,
            // the list rules, then digests, bank and catalog sets, component prefixes, and the
            // name pattern.
            if (SelfUpdateUtils.areEqual(saved, "direct")) {

                // A saved direct choice is honoured even for a shared uid; the reason text then
                // warns that the other packages on that uid also bypass the tunnel.
                decision = new RouteDecision(true, uidBase != 0 ? "выбрано вами" : "выбрано вами; номер (uid) общий — мимо уйдут и соседи по номеру", false, 8);

            } else if (SelfUpdateUtils.areEqual(saved, "tunnel")) {

                decision = new RouteDecision(false, "выбрано вами", false, 8);

            } else if (uidBase == 0) {

                // uidBase 0 means a uid below 10000 or a shared user id, so without a saved choice
                // the app is tunnelled.
                decision = new RouteDecision(false, "общий номер с другими пакетами — в туннель", false, 12);

            } else if (pkg2.equals("com.yandex.browser") || pkg2.startsWith("com.yandex.browser.")) {

                // One browser package and its dot-suffixed variants go direct, and this rule runs
                // before both browser sets.
                decision = new RouteDecision(true, "Яндекс Браузер — мимо", false, 12);

            } else if (RouteResolver.browserPackages.contains(pkg2)) {

                // The fixed static set; the qualified name is needed because the local
                // detected-browser set shadows it.
                decision = new RouteDecision(false, "браузер — в туннель", false, 12);

            } else if (foreignPackages.contains(pkg2)) {

                decision = new RouteDecision(false, "заграничное", false, 12);

            } else if (packageNameSet.contains(pkg2) || directPackages.contains(pkg2)) {

                // The caller's names and the static directPackages set share this rule and its
                // reason text.
                decision = new RouteDecision(true, "российское (список)", false, 12);

            } else if (browserPackages.contains(pkg2)) {

                // Browsers found by the APP_BROWSER query that are not in the fixed sets are
                // tunnelled here, before any digest or name-based rule can send them direct.
                decision = new RouteDecision(false, "браузер — в туннель", false, 12);

            } else {

                Iterator<String> it = digests.iterator();
                String developerName = null;

                while (it.hasNext()) {
                    String digest = it.next();
                    Map map2 = developerNames;

                    // Each digest is lowercased with Locale.ROOT before lookup; the first digest
                    // with a known name wins.
                    String digestLower = digest.toLowerCase(Locale.ROOT);
                    developerName = (String) map2.get(digestLower);

                    if (developerName != null) {
                        break;
                    }
                }
                if (developerName != null) {
                    // The third flag is set for every developer match except one name, which keeps
                    // those apps out of the callList in resolveRoutes. The excepted developer's
                    // apps stay in callList like every other direct app.
                    decision = new RouteDecision(true,
                            "разработчик: " + developerName,
                            developerName.equals("Т-Банк") == false,
                            4);
                } else if (sbpBankPackages.contains(pkg2)) {
                    // Bank set membership is checked only when no developer digest matched.
                    decision = new RouteDecision(true,
                            "банк (справочник СБП)", false, 4);
                } else if (russianCatalogPackages.contains(pkg2)) {
                    decision = new RouteDecision(true,
                            "российское (каталог)", false, 4);
                } else if (!componentNames.isEmpty() && (rustorePrefixes == null || !rustorePrefixes.isEmpty())) {
                    // Tries each prefix in list order, scanning the components for the first name
                    // starting with it, and stops at the first hit.
                    Iterator it2 = rustorePrefixes.iterator();
                    String matchedComponent = null;
                    do {
                        if (!it2.hasNext()) {
                            break;
                        }

                        String prefix = (String) it2.next();

                        Iterator componentIt = componentNames.iterator();
                        String component = null;
                        do {
                            if (!componentIt.hasNext()) {
                                component = null;
                                break;
                            }
                            component = (String) componentIt.next();
                        } while (!StringUtils.startsWith(component, prefix));
                        matchedComponent = component;

                    } while (matchedComponent == null);
                    if (matchedComponent != null) {
                        decision = new RouteDecision(true,
                                "российское (RuStore/МТС внутри)", false, 4);
                    } else {
                        // No component carried a listed prefix, so the name pattern decides.
                        decision = russianNameRoute(pkg2);
                    }
                } else {
                    decision = russianNameRoute(pkg2);
                }
            }
            // Insertion follows getInstalledPackages order; resolveRoutes sorts what it outputs.
            result.put(pkg2, decision);
        }

        return result;
    }

    /**
     * Final fallback: "org.ru.app" or "ru.example" matches and goes direct, while "org.rumble"
     * does not, because "ru" must be a whole segment; everything else goes to the tunnel.
     */
    private static RouteDecision russianNameRoute(String str) {


        RegexHolder regexHolder = russianNamePattern;
        Pattern pattern = (Pattern) regexHolder.value;


        Matcher matcher = pattern.matcher(str);

        if (matcher.find()) {
            return new RouteDecision(true,
                    "российское (по имени)", false, 4);
        } else {
            return new RouteDecision(false, "по умолчанию — в туннель", false, 12);
        }
    }
}
