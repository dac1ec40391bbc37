/*
 * Parses locale tags and sends the configuration's locales across a method channel. The
 * constructor installs an IndexedCallback as the bridge handler. updateLocales flattens each
 * locale into four strings and sends the whole list under setLocale.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Locale;

public final class LocaleUpdater {

	private static final String CODE_METHOD = "setLocale";

	public final BridgeCall bridge;

	public final Context context;

	public static Locale parseLocale(String data) {
		// Accepts '_' or '-' as separator; a 4-letter second part is the script, then a 2–3 letter
		// part is the region, and other parts are dropped. Example: "zh_Hant_TW" gives zh, Hant,
		// TW, and "en-US" gives en, US.
		java.util.Locale.Builder builder = new java.util.Locale.Builder();
		String[] split = data.replace('_', '-').split("-");
		builder.setLanguage(split[0]);
		int indexOffset = 1;
		if (split.length > 1 && split[1].length() == 4) {
			builder.setScript(split[1]);
			indexOffset = 2;
		}
		if (split.length > indexOffset && split[indexOffset].length() >= 2 && split[indexOffset].length() <= 3) {
			builder.setRegion(split[indexOffset]);
		}
		return builder.build();
	}

	public final void updateLocales(Configuration config) {
		ArrayList result = new ArrayList();
		LocaleList local = config.getLocales();
		int size = local.size();
		for (int i = 0; i < size; i++) {
			result.add(local.get(i));
		}
		// Four entries per locale in order language, country, script, variant, with Locale giving
		// empty strings for absent parts; two locales make eight entries.
		ArrayList list = new ArrayList();
		for (Object item : result) {
			Locale it = (Locale)item;
			list.add(it.getLanguage());
			list.add(it.getCountry());
			list.add(it.getScript());
			list.add(it.getVariant());
		}
		((MethodChannel)bridge.channel).send(CODE_METHOD, list, null);
	}

	public LocaleUpdater(Context context, BridgeCall call) {
		IndexedCallback listener = new IndexedCallback(8, this);
		this.context = context;
		bridge = call;
		bridge.handler = listener;
	}
}
