/*
 * Groups unrelated static helpers around a set of shared sentinel constants. One part reads
 * LinkFacts to rank a mobile link by generation and signal, then derives timeouts, warnings and
 * status text from that ranking. Another part fetches a small text file through the system
 * DownloadManager by polling its status. Coroutine-style helpers fold over a ContextProvider,
 * suspend on a delay scheduler and walk a linked segment list in which CLOSED marks the end. The
 * rest parse version strings and tab-separated cache lines, order index lists, build channels by
 * capacity, check a permission with its app op and format numbers with a comma decimal.
 */
package unnamed;

import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.Charsets;

public abstract class SharedUtils {
	/**
	 * These FoldEnum sentinels are compared by identity (==), for example CLOSED in
	 * findOrCreateSegment and asSegment and NO_THREAD_ELEMENTS in wrapResumeValue, so each must
	 * stay a single distinct instance.
	 */
	public static final FoldEnum NO_DECISION;
	public static final FoldEnum CLOSED;
	public static final FoldEnum COMPLETING_ALREADY;
	public static final FoldEnum COMPLETING_WAITING_CHILDREN;
	public static final FoldEnum COMPLETING_RETRY;
	public static final FoldEnum TOO_LATE_TO_CANCEL;
	public static final FoldEnum SEALED;
	public static final EmptyState FALSE_FLAG;
	public static final EmptyState TRUE_FLAG;
	public static final long[] RETRY_DELAYS_MS;
	public static final byte[] PROFILE_V015_S;
	public static final byte[] PROFILE_V010_P = new byte[]{48, 49, 48, 0};
	public static final byte[] PROFILE_V009_O_MR1;
	public static final byte[] PROFILE_V005_O;
	public static final byte[] PROFILE_V001_N = new byte[]{48, 48, 49, 0};
	public static final byte[] METADATA_V001_N;
	public static final byte[] METADATA_V002;
	public static final FoldEnum NO_THREAD_ELEMENTS;

	static {
		NO_DECISION = new FoldEnum(3, "NO_DECISION");
		CLOSED = new FoldEnum(3, "CLOSED");
		COMPLETING_ALREADY = new FoldEnum(3, "COMPLETING_ALREADY");
		COMPLETING_WAITING_CHILDREN = new FoldEnum(3, "COMPLETING_WAITING_CHILDREN");
		COMPLETING_RETRY = new FoldEnum(3, "COMPLETING_RETRY");
		TOO_LATE_TO_CANCEL = new FoldEnum(3, "TOO_LATE_TO_CANCEL");
		SEALED = new FoldEnum(3, "SEALED");
		FALSE_FLAG = new EmptyState(false);
		TRUE_FLAG = new EmptyState(true);
		// Each delay is minutes times 60,000 ms: 3 * 60 * 60,000 = 10,800,000 ms (three hours),
		// then twelve hours and forty-eight hours.
		RETRY_DELAYS_MS = new long[]{3L * 60L * 60_000L, 12L * 60L * 60_000L, 48L * 60L * 60_000L};
		PROFILE_V015_S = new byte[]{48, 49, 53, 0};
		PROFILE_V009_O_MR1 = new byte[]{48, 48, 57, 0};
		PROFILE_V005_O = new byte[]{48, 48, 53, 0};
		METADATA_V001_N = new byte[]{48, 48, 49, 0};
		METADATA_V002 = new byte[]{48, 48, 50, 0};
		NO_THREAD_ELEMENTS = new FoldEnum(3, "NO_THREAD_ELEMENTS");
	}

	public static SemanticVersion parseSemver(String value) {
		String pre;
		String patch;
		String minor;
		String major;
		if (value != null && !StringUtils.isNullOrBlank(value)) {
			// The pattern must match the whole string, so "1.2" or "v1.2.3" yields null;
			// "2.10.3-beta.1" gives 2, 10, 3 and "beta.1".
			Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(value);
			if (matcher.matches() && (major = matcher.group(1)) != null && (minor = matcher.group(2)) != null && (patch = matcher.group(3)) != null) {
				// A numeric group too large for an int, such as "99999999999.0.0", makes parseInt
				// throw NumberFormatException instead of returning null.
				Integer v1 = Integer.parseInt(major);
				Integer v2 = Integer.parseInt(minor);
				Integer v3 = Integer.parseInt(patch);
				if (matcher.group(4) != null) {
					pre = matcher.group(4);
				} else {
					pre = "";
				}

				return new SemanticVersion(v1.intValue(), v2.intValue(), v3.intValue(), pre);
			}
		}

		return null;
	}

	public static ArrayList partitionByFlag(ArrayList items, ArrayList flags, boolean orContext) {
		// Builds the index list 0..items.size()-1 once and scans it twice, so unflagged indices
		// come before flagged ones and keep their order inside each group.
		Iterable indices = CollectionUtils.toList(CollectionUtils.indices(items));
		ArrayList availableFalse = new ArrayList<Object>();
		Iterator iterator = indices.iterator();

		Object element;
		int index;
		while (iterator.hasNext()) {
			element = iterator.next();
			index = ((Number) element).intValue();
			boolean flagged = false;
			// An index past the end of flags counts as unflagged. With items [a, wbstream, b],
			// flags [true] and orContext true, the groups are [1, 2] and [0], and the result is
			// [1, 2, 0].
			if (index >= 0 && index < flags.size()) {
				flagged = (Boolean) flags.get(index);
			}

			if (!flagged) {
				availableFalse.add(element);
			}
		}

		ArrayList availableTrue = new ArrayList<Object>();
		iterator = indices.iterator();

		while (iterator.hasNext()) {
			element = iterator.next();
			index = ((Number) element).intValue();
			boolean flagged = false;
			if (index >= 0 && index < flags.size()) {
				flagged = (Boolean) flags.get(index);
			}

			if (flagged) {
				availableTrue.add(element);
			}
		}

		List falseOrdered = orderWbstreamFirst(items, availableFalse, orContext);
		List trueOrdered = orderWbstreamFirst(items, availableTrue, orContext);
		return CollectionUtils.plus(falseOrdered, trueOrdered);
	}

	public static final List orderWbstreamFirst(ArrayList names, ArrayList indices, boolean orContext) {
		// With orContext false the same indices list comes back as it is; otherwise a new list
		// puts indices whose name equals "wbstream" first, keeping their relative order.
		if (!orContext) {
			return indices;
		} else {
			ArrayList prefix = new ArrayList<Object>();

			Iterator iterator = indices.iterator();

			Object element;
			while (iterator.hasNext()) {
				element = iterator.next();
				int it = ((Number) element).intValue();
				// Each index must be a valid position in names, or get throws.
				if (SelfUpdateUtils.areEqual(names.get(it), "wbstream")) {
					prefix.add(element);
				}
			}

			ArrayList rest = new ArrayList<Object>();
			iterator = indices.iterator();

			while (iterator.hasNext()) {
				element = iterator.next();
				int it = ((Number) element).intValue();
				if (!SelfUpdateUtils.areEqual(names.get(it), "wbstream")) {
					rest.add(element);
				}
			}

			return CollectionUtils.plus(prefix, rest);
		}
	}

	public static final void nullOutRange(Object[] array, int fromIndex, int toIndex) {
		// Clears the half-open range [fromIndex, toIndex); when fromIndex >= toIndex nothing
		// changes.
		for (int i = fromIndex; i < toIndex; ++i) {
			array[i] = null;
		}

	}

	public static final void resumeWithState(ContextProvider context, Object state) {
		// NO_THREAD_ELEMENTS means no saved state, so the method returns without doing anything.
		if (state != NO_THREAD_ELEMENTS) {
			if (!(state instanceof SlotArrays)) {
				Objects.requireNonNull(context.fold(null, FunctionOp.OP_SKIP));
				ThrowHelper.throwClassCastException();
				return;
			}
			TraceElement[] elements = ((SlotArrays) state).waiters;

			// Any saved element ends in a NullPointerException
			if (elements.length - 1 >= 0) {
				throw new NullPointerException();
			}
		}
	}

	public static long mobileTimeout(LinkFacts facts, long minimumMs) {
		// Non-mobile links get minimumMs as it is; networkType must be non-null.
		if (!facts.networkType.equals("mobile")) {
			return minimumMs;
		} else {
			ConnectionSpeed generation = getNetworkGeneration(facts.technologies);
			final long base;
			// Mobile links wait 30 s on 2G or poor signal, otherwise 20 s when whitelisted and 12
			// s when not. With LTE, good signal, not whitelisted and minimumMs 15,000, the result
			// is max(12,000, 15,000) = 15,000.
			if (generation != ConnectionSpeed.SLOW_2G && !isSignalPoor(facts)) {
				base = facts.whiteListed ? 20_000L : 12_000L;
			} else {
				base = 30_000L;
			}

			return Math.max(base, minimumMs);
		}
	}

	public static boolean startsWithBytes(byte[] bytes, byte[] prefix) {
		// A null prefix gives false and an empty prefix gives true, because the loop never runs;
		// bytes itself must be non-null.
		if (prefix != null && bytes.length >= prefix.length) {
			for(int i = 0; i < prefix.length; ++i) {
				if (bytes[i] != prefix[i]) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public static String fetchViaDownloadManager(Context context, String url, long waitMs) throws IOException, InterruptedException {
		// Returns null when the service is missing, external storage is unavailable, the enqueue
		// fails, the wait runs out or the download fails. Read errors surface as IOException and
		// an interrupted sleep as InterruptedException.
		Object service = context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager manager = service instanceof DownloadManager ? (DownloadManager) service : null;
		if (manager == null) {
			return null;
		}
		// The current time in milliseconds makes the file name unique per call under the app's
		// "fetch" directory.
		String fileName = Strings.wrap(System.currentTimeMillis(), "fetch-", ".txt");
		File directory = context.getExternalFilesDir("fetch");
		if (directory == null) {
			return null;
		}
		File file = new File(directory, fileName);
		// The download runs with a hidden notification and is allowed on metered and roaming
		// networks.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
				.setDestinationInExternalFilesDir(context, "fetch", fileName).setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
				.setAllowedOverMetered(true).setAllowedOverRoaming(true);
		long downloadId;
		try {
			downloadId = manager.enqueue(request);
		} catch (Throwable e) {
			Log.w("ZalneRenSystemFetch", "загрузчик не принял заказ", e);
			return null;
		}
		// The deadline uses elapsedRealtime, which keeps counting across wall-clock changes. With
		// waitMs 0 the first check already times out, before any query.
		long deadline = SystemClock.elapsedRealtime() + waitMs;
		try {
			while (true) {
				if (SystemClock.elapsedRealtime() >= deadline) {
					Log.w("ZalneRenSystemFetch", "срок вышел" + ": " + url);
					return null;
				}
				// A missing or empty cursor counts as a failed download
				int status = DownloadManager.STATUS_FAILED;
				Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							// The status is read again on each pass; pending, running or paused
							// states fall through to the 400 ms sleep.
							status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
						}
					} catch (Throwable e) {
						// On an error the cursor is closed with that error attached, then the
						// error is rethrown; the normal path closes it just below.
						StreamUtils.closeFinally(cursor, e);
						throw e;
					}
					cursor.close();
				}
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					String text = null;
					// Files larger than 65,536 bytes are not read: text stays null, the log shows
					// length -1 and the method returns null.
					File readable = file.exists() && file.length() <= 65536L ? file : null;
					if (readable != null) {
						Charset charset = Charsets.UTF_8;
						InputStreamReader reader = new InputStreamReader(new FileInputStream(readable), charset);
						try {
							text = StreamUtils.readText(reader);
						} catch (Throwable e) {
							StreamUtils.closeFinally(reader, e);
							throw e;
						}
						reader.close();
					}
					Log.i("ZalneRenSystemFetch",
							"получено " + (text != null ? text.length() : -1) + " знаков с " + url);
					return text;
				}
				if (status == DownloadManager.STATUS_FAILED) {
					Log.w("ZalneRenSystemFetch", "загрузчик отказал" + ": " + url);
					return null;
				}
				Thread.sleep(400L);
			}
		} finally {
			// Runs on every exit, including success after the text has been read, so the download
			// entry is removed and the file deleted each time; a failed removal is only logged.
			try {
				manager.remove(downloadId);
			} catch (Throwable e) {
				Log.w("ZalneRenSystemFetch", "заказ не убран", e);
			}
			file.delete();
		}
	}

	public static final Object getDefaultValue(ContextProvider context) {
		// Folds from the initial value 0 with OP_RIGHT; a null fold result throws
		// NullPointerException.
		Object value = context.fold(0, FunctionOp.OP_RIGHT);
		Objects.requireNonNull(value);
		return value;
	}

	public static final ObjectPair pairOf(Object first, Object second) {
		return new ObjectPair(first, second);
	}

	public static final String identityHex(Object value) {
		// Uses the identity hash, so the text does not depend on an overridden hashCode.
		return Integer.toHexString(System.identityHashCode(value));
	}

	/**
	 * DispatchedContinuation supplies its own text. For anything else, a toString that throws falls back to
	 * "ClassName@hex" of the identity hash.
	 */
	public static final String safeToString(Resumable continuation) {
		if (continuation instanceof DispatchedContinuation) {
			return continuation.toString();
		}
		Object value;
		try {
			// The concatenation calls continuation.toString(); if that throws, the Throwable is
			// wrapped in a ResultFailure so exceptionOrNull can detect it just below.
			value = continuation + "@" + identityHex(continuation);
		} catch (Throwable e) {
			value = new ResultFailure(e);
		}
		Throwable failure = MathUtils.exceptionOrNull(value);
		return (String) (failure != null ? continuation.getClass().getName() + "@" + identityHex(continuation) : value);
	}

	/**
	 * A null result takes the context default. Zero maps to NO_THREAD_ELEMENTS, any other Integer
	 * becomes a SlotArrays fold, and a non-Integer ends in ThrowHelper.throwClassCastException.
	 */
	public static final Object wrapResumeValue(ContextProvider context, Object result) {
		if (result == null) {
			result = getDefaultValue(context);
		}

		if (result == Integer.valueOf(0)) {
			return NO_THREAD_ELEMENTS;
		}
		if (result instanceof Integer) {
			// The Integer count sizes the SlotArrays that is folded through the context with
			// OP_LEFT.
			return context.fold(new SlotArrays(((Number) result).intValue(), context), FunctionOp.OP_LEFT);
		}
		ThrowHelper.throwClassCastException();
		return null;
	}

	public static final ResumableNode resumeEnclosing(Resumable continuation, ContextProvider context, Object result) {
		ResumableNode node = null;
		// Only works when the continuation is Copyable and the context holds a JobKey element;
		// otherwise null is returned.
		if (continuation instanceof Copyable && context.get(JobKey.KEY) != null) {
			Copyable frame = (Copyable) continuation;
			// Walks outward through copy() until it reaches a ScopeMarker, a null frame or the
			// first ResumableNode. Only that node is resumed with result and returned. A
			// continuation that is itself a ScopeMarker ends the walk at once.
			while (!(frame instanceof ScopeMarker)) {
				frame = frame.copy();
				if (frame == null) {
					break;
				}
				if (frame instanceof ResumableNode) {
					node = (ResumableNode) frame;
					break;
				}
			}

			if (node != null) {
				node.resumeWithValue(context, result);
			}
			return node;
		}

		return node;
	}

	public static String buildChannelStatusMessage(String channelName, String proxyLabel, boolean autoChoice, boolean poorSignal, boolean recentlyFailed) {
		// Checks run in a fixed order and the first reason found is returned, so a channel other
		// than "tcp_tls" reports that even when poorSignal is true. Null means no reason applied.
		if (!channelName.equals("tcp_tls")) {
			return Strings.concat("способ «", channelName, "» — не HTTPS");
		}
		if (!proxyLabel.startsWith("капает")) {
			return Strings.concat("«", proxyLabel, "» — Мультиканал не поможет (каналы замерзают так же)");
		}
		if (!autoChoice) {
			return "способ выбран вручную";
		}
		if (poorSignal) {
			return "Мультиканал в этой сети тоже душили";
		}
		if (recentlyFailed) {
			return "Мультиканал в этой сети недавно не встал";
		}
		return null;
	}

	public static boolean isSignalPoor(LinkFacts facts) {
		// Only levels 0 and 1 count as poor; a negative level skips this test.
		if (facts.signalLevel >= 0 && facts.signalLevel < 2) {
			return true;
		} else if (getNetworkGeneration(facts.technologies) == ConnectionSpeed.FAST) {
			Integer rssi = facts.rssi;
			return rssi != null && rssi.intValue() <= -110;
		} else {
			return false;
		}
	}

	public static BufferedPipe createChannel(int capacity, OverflowPolicy onBufferOverflow, int flags) {
		// Bit 2 in flags forces SUSPEND before the capacity is examined, so case -1 then never
		// throws.
		if ((flags & 2) != 0) {
			onBufferOverflow = OverflowPolicy.SUSPEND;
		}

		BufferedPipe result;
		switch (capacity) {
			// Capacity -2 takes the default buffer size under SUSPEND; any other policy gets an
			// OverflowPipe of capacity 1.
			case -2:
				if (onBufferOverflow == OverflowPolicy.SUSPEND) {
					result = new BufferedPipe(BufferDefaults.DEFAULT_BUFFER_SIZE);
				} else {
					result = new OverflowPipe(1, onBufferOverflow);
				}
				break;
			case -1:
				// CONFLATED (-1) allows only SUSPEND and becomes a one-slot pipe that drops the
				// oldest value.
				if (onBufferOverflow != OverflowPolicy.SUSPEND) {
					ThrowHelper.throwIllegalArgument("CONFLATED capacity cannot be used with non-default onBufferOverflow");
					return null;
				}

				result = new OverflowPipe(1, OverflowPolicy.DROP_OLDEST);
				break;
			case 0:
				if (onBufferOverflow == OverflowPolicy.SUSPEND) {
					result = new BufferedPipe(0);
				} else {
					// Capacity 0 with a non-suspending policy becomes an OverflowPipe of capacity
					// 1. For example, (0, DROP_OLDEST) gives OverflowPipe(1, DROP_OLDEST).
					result = new OverflowPipe(1, onBufferOverflow);
				}
				break;
			case Integer.MAX_VALUE:
				// An unbounded buffer ignores onBufferOverflow.
				result = new BufferedPipe(Integer.MAX_VALUE);
				break;
			default:
				if (onBufferOverflow == OverflowPolicy.SUSPEND) {
					result = new BufferedPipe(capacity);
				} else {
					result = new OverflowPipe(capacity, onBufferOverflow);
				}
		}
		return result;
	}

	public static final RegexMatch findMatchFrom(Matcher matcher, int from, String input) {
		// find(from) resets the matcher and searches from that index; an index outside the input
		// makes Matcher throw IndexOutOfBoundsException.
		if (!matcher.find(from)) {
			return null;
		}
		return new RegexMatch(matcher, input);
	}

	public static final String joinElements(Object[] elementData, int offset, int size, Collection collection) {
		// 3 * size + 2 is only the initial capacity; the builder grows as needed. Elements 1 and 2
		// give "[1, 2]", and size 0 gives "[]".
		StringBuilder sb = new StringBuilder(3 * size + 2);
		sb.append('[');

		for(int i = 0; i < size; ++i) {
			if (i > 0) {
				sb.append(", ");
			}
			Object e = elementData[offset + i];
			// A collection that contains itself is printed as a placeholder, so appending it
			// cannot recurse into its own toString.
			if (e == collection) {
				sb.append("(this Collection)");
			} else {
				sb.append(e);
			}
		}
		sb.append(']');
		return sb.toString();
	}

	public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
		if (bitmap == null) {
			return null;
		}

		switch (orientation) {

			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_ROTATE_270:
				return bitmap;


			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			case ExifInterface.ORIENTATION_TRANSPOSE:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				Matrix matrix = new Matrix();
				switch (orientation) {
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.setScale(-1, 1, width / 2f, height / 2f);
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						matrix.setScale(1, -1, width / 2f, height / 2f);
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						matrix.setScale(1, -1, width / 2f, height / 2f);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.setScale(-1, 1, width / 2f, height / 2f);
						break;
					default:
						return bitmap;
				}


				Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

				// When createBitmap returns a new bitmap, the input is recycled, so callers must
				// use only the returned bitmap.
				if (flippedBitmap != bitmap) {
					bitmap.recycle();
				}

				return flippedBitmap;

			default:
				Log.e("ImageUtils", "Unknown EXIF orientation: " + orientation);
				return bitmap;
		}
	}

	public static ConnectionSpeed getNetworkGeneration(List<String> technologies) {
		// The highest generation listed wins: ["2G", "LTE"] gives FAST. Names are matched exactly,
		// and a list with none of them gives UNKNOWN.
		if (!technologies.contains("5G") && !technologies.contains("LTE")) {
			if (!technologies.contains("3G") && !technologies.contains("CDMA")) {
				return technologies.contains("2G") ? ConnectionSpeed.SLOW_2G : ConnectionSpeed.UNKNOWN;
			} else {
				return ConnectionSpeed.MID_3G;
			}
		} else {
			return ConnectionSpeed.FAST;
		}
	}

	public static final Integer boxInteger(int value) {
		// Allocates a new box on each call, unlike Integer.valueOf, which can return a cached
		// instance.
		return new Integer(value);
	}

	public static final Long boxLong(long value) {
		return new Long(value);
	}

	public static RingBuffer closeAndCheck(RingBuffer buffer) {
		buffer.clear();
		buffer.closed = true;
		// Returns the shared RingBuffer.EMPTY instead of this buffer when count is zero after
		// clear().
		return buffer.count > 0 ? buffer : RingBuffer.EMPTY;
	}

	public static void disposeQuietly(CancellableJob job) {
		job.cancel(null);
	}

	// Returns 0 when granted, -1 when the permission is denied and -2 when the app op denies it
	public static int checkAppOpPermission(ContextWrapper context, String permission) {
		int myPid = android.os.Process.myPid();
		int myUid = android.os.Process.myUid();
		String packageName = context.getPackageName();

		int permissionResult = context.checkPermission(permission, myPid, myUid);
		// -1 is PackageManager.PERMISSION_DENIED.
		if (permissionResult == -1) {
			return -1;
		}

		String op = AppOpsManager.permissionToOp(permission);
		// A permission with no app op is granted once checkPermission has passed.
		if (op == null) {
			return 0;
		}

		if (packageName == null) {
			// Without a package name, the first package of this uid is used; a uid with no
			// packages counts as denied.
			String[] packages = context.getPackageManager().getPackagesForUid(myUid);
			if (packages == null || packages.length <= 0) {
				return -1;
			}
			packageName = packages[0];
		}

		int mode;
		// Taken when packageName is still the context's own package.
		if (android.os.Process.myUid() == myUid && Objects.equals(context.getPackageName(), packageName)) {
			// On Q and later the op is checked for the calling uid, then for this uid with the op
			// package name. A missing AppOpsManager or any mode other than allowed ends in -2.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AppOpsManager appops = context.getSystemService(AppOpsManager.class);
				int callingUid = Binder.getCallingUid();
				mode = appops == null
						? AppOpsManager.MODE_IGNORED
						: appops.checkOpNoThrow(op, callingUid, packageName);

				if (mode == AppOpsManager.MODE_ALLOWED) {
					String opPackageName = context.getOpPackageName();
					mode = (appops != null)
							? appops.checkOpNoThrow(op, myUid, opPackageName)
							: AppOpsManager.MODE_IGNORED;
				}
			} else {

				// Below Q, and for another package, the op is noted as a proxy op rather than just
				// checked.
				mode = context.getSystemService(AppOpsManager.class)
						.noteProxyOpNoThrow(op, packageName);
			}
		} else {
			mode = context.getSystemService(AppOpsManager.class)
					.noteProxyOpNoThrow(op, packageName);
		}

		if (mode != AppOpsManager.MODE_ALLOWED) {
			return -2;
		}

		return 0;
	}

	public static long[] toLongArray(Serializable value) {
		// An int[] is widened element by element into a new array ({1, -2} becomes {1L, -2L}). A
		// long[] comes back as the same instance, and any other value, null included, gives null.
		if (value instanceof int[]) {
			long[] result = new long[((int[]) value).length];
			for(int i = 0; i < ((int[]) value).length; ++i) {
				result[i] = ((int[]) value)[i];
			}

			return result;
		} else {
			return value instanceof long[] ? (long[]) value : null;
		}
	}

	public static RingBuffer createDefaultBuffer() {
		return new RingBuffer(10);
	}

	public static final Object delayAndSuspend(final long timeMillis, Resumable completion) {
		// Zero or negative delays return UnitValue at once without suspending.
		if (timeMillis > 0L) {
			SuspendedCall cont = new SuspendedCall(MathUtils.intercepted(completion), 1);

			// Cancellability is set up before any resume is scheduled.
			cont.initCancellability();
			// For Long.MAX_VALUE no resume is scheduled, so only something outside this method can
			// end the suspension.
			if (timeMillis < Long.MAX_VALUE) {
				ContextProvider context = cont.context;

				DelayScheduler scheduler = SharedUtils.getDispatcherOrDefault(context);

				scheduler.scheduleResumeAfterDelay(timeMillis, cont);
			}

			Object result = cont.getResult();
			// COROUTINE_SUSPENDED is passed back to the caller; a result already available falls
			// through to UnitValue.
			if (result == SuspendState.COROUTINE_SUSPENDED) {
				return result;
			}
		}

		return UnitValue.INSTANCE;
	}

	public static String formatTrafficStats(TrafficSample sample) {
		long seconds = sample.durationMs;

		// Clamping to 1 avoids division by zero.
		if (seconds < 1) {
			seconds = 1;
		}

		// Bits per millisecond equal kilobits per second: 125,000 bytes over 1,000 ms gives
		// 125,000 * 8 / 1,000 = 1,000.
		long downloadSpeedKbps = sample.rxBytes * 8 / seconds;
		long uploadSpeedKbps = sample.txBytes * 8 / seconds;

		StringBuilder result = new StringBuilder("↓" + downloadSpeedKbps + " ↑" + uploadSpeedKbps);

		Double averageKbps = sample.getAverageKbps();

		Number packetCount = sample.packetCount;
		// Packets per second: 50 packets over 2,000 ms gives 25.0; a missing count or zero
		// duration leaves it null.
		Double avgPing = packetCount == null || sample.durationMs <= 0L
			? null
			: packetCount.longValue() * 1000.0 / sample.durationMs;

		// Both values are needed; if either is missing, the rate part is a bare question mark.
		String ratePart = averageKbps != null && avgPing != null
			? " к" + formatOneDecimal(averageKbps.doubleValue()) + " д" + formatOneDecimal(avgPing.doubleValue())
			: " к?";

		result.append(ratePart);

		if (sample.limit != null) {
			// A null used value counts as 0, and the count is capped at the limit, so 120 used of
			// 100 shows 100/100.
			long count = (sample.used != null) ? sample.used : 0;
			long limit = sample.limit;

			long clampedCount = Math.min(count, limit);

			String usagePart = " п" + clampedCount + "/" + limit;
			result.append(usagePart);
		}

		return result.toString();
	}

	public static String describeNetworkStatus(LinkFacts facts) {
		// An empty network type is replaced by fixed text; networkType must be non-null.
		String netPart = (facts.networkType.length() == 0)
				? "нет сети"
				: facts.networkType;

		// Technologies are joined with "+", so ["LTE", "5G"] becomes "LTE+5G", and an empty list
		// drops this part.
		String techStr = CollectionUtils.joinToString(facts.technologies, "+", null, null, null, 62);
		String techPart = (techStr.length() == 0) ? null : techStr;

		String rssiPart = facts.rssi != null
				? facts.rssi + "дБм"
				: null;

		String signalPart = facts.signalLevel >= 0
				? facts.signalLevel + "/4"
				: null;

		String whitelistPart = facts.whiteListed
				? "белый список"
				: null;

		// Null parts are dropped before the space join, so only known facts appear, for example
		// "mobile LTE -95дБм 3/4".
		List parts = CollectionUtils.listOfNotNull(new String[] {
				netPart,
				techPart,
				rssiPart,
				signalPart,
				whitelistPart
		});

		return CollectionUtils.joinToString(parts, " ", null, null, null, 62);
	}

	public static NetworkWarning buildNetworkWarning(LinkFacts facts) {
		// Only mobile links can warn, and the first matching case wins.
		if (facts.networkType.equals("mobile")) {
			ConnectionSpeed generation = getNetworkGeneration(facts.technologies);
			if (generation == ConnectionSpeed.SLOW_2G) {
				return new NetworkWarning(10, "2G");
			} else if (generation == ConnectionSpeed.MID_3G && isSignalPoor(facts)) {
				return new NetworkWarning(60, "слабый 3G");
			} else if (facts.whiteListed && isSignalPoor(facts)) {
				// An LTE link that is whitelisted with poor signal fails the two tests above and
				// lands here with 60.
				return new NetworkWarning(generation == ConnectionSpeed.SLOW_2G ? 10 : 60, "белый список, слабый сигнал");
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static final Object findOrCreateSegment(LinkedSegment start, long nextId, SegmentFactory createSegment) {
		// Moves forward until it reaches a segment that has id >= nextId and is not removed. A
		// CLOSED link ends the walk with CLOSED. Starting at id 3 with nextId 5 and no successors,
		// it creates 4, then 5, and returns 5.
		LinkedSegment currentSegment = start;

		while (currentSegment.id < nextId || currentSegment.isRemoved()) {
			AtomicReferenceFieldUpdater nextUpdater = SegmentUpdaters.NEXT_UPDATER;
			Object next = nextUpdater.get(currentSegment);
			if (next == SharedUtils.CLOSED) {
				return SharedUtils.CLOSED;
			}

			LinkedSegment nextSegment = (LinkedSegment) next;
			if (nextSegment == null) {
				// The candidate is created before linking, so it is discarded when another thread
				// links first.
				LinkedSegment newSegment = (LinkedSegment) createSegment.invoke(currentSegment.id + 1L, currentSegment);
				boolean linked = false;
				// compareAndSet is retried only while the slot is still null; once another thread
				// has filled it, the loop ends without linking.
				do {
					if (nextUpdater.compareAndSet(currentSegment, null, newSegment)) {
						// A segment marked removed while it was the tail now has a successor, so
						// tryRemove gets another chance to unlink it.
						if (currentSegment.isRemoved()) {
							currentSegment.tryRemove();
						}
						linked = true;
						break;
					}
				} while (nextUpdater.get(currentSegment) == null);

				// Another thread linked a segment first: read it again
				if (!linked) {
					continue;
				}
				nextSegment = newSegment;
			}

			currentSegment = nextSegment;
		}

		return currentSegment;
	}

	public static final ContextProvider combineContexts(ContextProvider base, ContextProvider context, boolean apply) {
		// Each context is folded from FALSE with OP_TRUE. When neither fold gives true, the two
		// are simply added. Otherwise base is refolded onto EmptyContext, and context is refolded
		// with OP_APPLY only when its own fold gave true.
		boolean useApply = (Boolean) base.fold(Boolean.FALSE, FunctionOp.OP_TRUE);
		boolean applyOnRight = (Boolean) context.fold(Boolean.FALSE, FunctionOp.OP_TRUE);

		return (!useApply && !applyOnRight)
				? base.plus(context)
				: ((ContextProvider) base.fold(EmptyContext.INSTANCE, new FunctionOp(2, 5)))
				.plus((ContextProvider) (applyOnRight ? context.fold(EmptyContext.INSTANCE, FunctionOp.OP_APPLY) : context));
	}

	public static final DelayScheduler getDispatcherOrDefault(ContextProvider context) {
		// A missing element, or one that is not a DelayScheduler, falls back to
		// FallbackDelay.main.
		JobBase found = context.get(VpnSessionGuard.kindOne);

		DelayScheduler scheduler;
		if (found instanceof DelayScheduler) {
			scheduler = (DelayScheduler) found;
		} else {
			scheduler = null;
		}

		return scheduler == null ? FallbackDelay.main : scheduler;
	}

	public static final LinkedSegment asSegment(Object value) {
		// Callers should test isClosedMarker first, because CLOSED goes to throwIllegalState.
		if (value != SharedUtils.CLOSED) {
			return (LinkedSegment) value;
		}
		ThrowHelper.throwIllegalState("Does not contain segment");
		return null;
	}

	public static final int findIndex(ArrayHashSet set, final Object element, final int index) {
		// Hashes are kept sorted, and the hash passed as index is searched for. A negative result
		// is the search's encoding of an insertion point.
		int size = set.size;
		if (size == 0) {
			return -1;
		} else {
			int found;

			try {
				found = SelfUpdateUtils.binarySearch(set.hashes, size, index);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}

			if (found < 0) {
				return found;
			} else if (SelfUpdateUtils.areEqual(element, set.elements[found])) {
				return found;
			} else {
				// Equal hashes sit next to each other, so both neighbours are scanned. With hashes
				// [5, 7, 7, 7, 9], hash 7 and the element at 3, a hit at 2 is fixed by the upward
				// scan.
				int low = found + 1;
				while (low < size && set.hashes[low] == index) {
					if (SelfUpdateUtils.areEqual(element, (Object) set.elements[low])) {
						return low;
					}
					low++;
				}
				int high = found - 1;
				while (high >= 0 && set.hashes[high] == index) {
					if (SelfUpdateUtils.areEqual(element, (Object) set.elements[high])) {
						return high;
					}
					high--;
				}
				// With no equal element, ~low encodes the slot after the run of equal hashes: in
				// the example, low stops at 4 and the result is -5.
				return ~low;
			}
		}
	}

	public static final boolean isClosedMarker(Object value) {
		return value == SharedUtils.CLOSED;
	}

	public static List singletonListOf(Object element) {
		return Collections.singletonList(element);
	}

	public static MuxMemory parseEntries(String raw) {
		if (raw == null) {
			raw = "";
		}

		LinkedHashMap result = new LinkedHashMap();
		// Each line must have exactly four tab-separated fields: a non-empty key, a long expiry
		// time, a use count of at least 1 and a long last-success time. "k\t100\t2\t50" is kept,
		// while "k\t100\t0\t50" is skipped.
		for (String line : (List<String>) StringUtils.split(raw, new String[]{"\n"})) {
			List parts = StringUtils.split(line, new String[]{"\t"});
			if (parts.size() != 4 || ((CharSequence) parts.get(0)).length() == 0) {
				continue;
			}

			Long expiresAt = StringUtils.toLongOrNull((String) parts.get(1));
			if (expiresAt != null) {
				Integer timesUsed = StringUtils.toIntOrNull((String) parts.get(2));
				if (timesUsed != null && timesUsed >= 1) {
					Long lastSuccessAt = StringUtils.toLongOrNull((String) parts.get(3));
					if (lastSuccessAt != null) {
						// A repeated key replaces the value but keeps its first insertion
						// position, which is what the trim below goes by.
						result.put(parts.get(0), new CacheEntry(expiresAt, timesUsed, lastSuccessAt));
					}
				}
			}
		}

		// Keep at most 16 entries, dropping the oldest first
		while (result.size() > 16) {
			Set keys = result.keySet();

			result.remove(CollectionUtils.first(keys));
		}

		return new MuxMemory(result);
	}

	public static String formatOneDecimal(double value) {
		// Locale.US fixes '.' as the separator, so the replace always turns it into a comma:
		// 3.14159 becomes "3,1".
		String formatted = String.format(Locale.US, "%.1f", new Object[]{value});
		formatted = formatted.replace('.', ',');

		return (formatted);
	}
}
