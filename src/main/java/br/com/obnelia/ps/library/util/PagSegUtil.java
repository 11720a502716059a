/*
 * Static helpers for an Android payments library. They format money, CPF, postal codes and dates
 * for Brazilian display, and they manage the keyboard, display, network and components. They also
 * load density-specific images and fonts from the classpath and keep a persistent device
 * identifier. readDeviceID first uses the value in DataStorageApp, then the internal file copy,
 * then the external copy, and otherwise hands off to checkDeviceID. checkDeviceID reconciles the
 * two copies with that value and calls calculateDeviceId only when nothing exists;
 * calculateDeviceId writes both copies through backupDeviceID and exportDeviceID. Shared state is
 * the typeface cache, GATEWAY (loaded once at class init) and two shared SimpleDateFormat
 * instances.
 */
package br.com.obnelia.ps.library.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import br.com.obnelia.ps.library.storage.DataStorageApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

public class PagSegUtil {

	public static final int PROCESSING_DELAY = 1500;
	public static final int NEXT_ACTIVITY_DELAY = 3000;

	public static final String TRANSACTION_FLAG = "TRANSACTION_FLAG";
	public static final String REGEX_ONLY_DIGITS = "^\\d+$";
	public static final String REGEX_ONLY_NON_DIGITS = "[A-Za-z$,.]";

	public static final BigDecimal MIN_PAYMENT_VALUE = new BigDecimal(1);
	public static final BigDecimal MIN_INSTALLMENT = new BigDecimal(5);
	public static final BigDecimal MIN_INSTALLMENT_RATE = new BigDecimal(10);

	public static final String BRAZILIAN_DATE_MASK_PATTERN = "dd/MM/yyyy";
	public static final String BRAZILIAN_TIME_MASK_PATTERN = "HH:mm";
	public static final String BRAZILIAN_DATE_TIME_MASK_PATTERN = "dd/MM/yyyy HH:mm:ss";

	public static final String DATE_PART = "ddMMyyyy";
	public static final String TIME_PART = "HHmmss";
	public static final String REVERSE_DATE_PART = "yyyyMMdd";
	public static final String FULL_DATETIME_PART = "yyyyMMddHHmmssSSS";

	private static final String DIR_NAME_DEVICE_ID = "/PS";
	private static final String FILE_NAME_DEVICE_ID = "ps.system";

	public static final String SERVER_PROCESSING_CODE = "3017";
	public static final String BLOCKED_USER_CODE= "3013";
	public static final String DISABLED_APPLICATION_CODE = "2021";

	/**
	 * Font cache keyed by the font file name passed to getTypeface. Only successfully created
	 * typefaces are stored, so a font is copied out of the classpath at most once per process
	 * unless it fails and is retried.
	 */
	private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/**
	 * The classpath resource gateway.properties. Its "gateway" (scheme://host[:port]) takes the place of
	 * the scheme and host of every URL of PagSeguro.Environment.
	 */
	public static final Properties GATEWAY = new Properties();

	static {
		// Any exception is swallowed, including the NullPointerException Properties.load throws
		// when the resource is missing, so GATEWAY may simply stay empty.
		try {
			GATEWAY.load(PagSegUtil.class.getClassLoader().getResourceAsStream("gateway.properties"));
		} catch (Exception e) {
		}
	}

	public static String gatewayURL(String url) {
		return url.replaceFirst("^\\w+://[^/]+", GATEWAY.getProperty("gateway"));
	}

	/**
	 * The quoted 'h' is a literal letter between hours and minutes, giving output like 09h05
	 * followed by the date.
	 */
	private static final SimpleDateFormat sdfHistory = new SimpleDateFormat("HH'h'mm dd/MM/yyyy");
	private static final SimpleDateFormat sdfHistoryDetail = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

	/**
	 * Builds a 32-hex-digit id from hashes of the telephony id, Build.HARDWARE, Build.MODEL and
	 * the Wi-Fi MAC, each first passed through its MaskValueIDeviceEnum entry. Every call writes
	 * the result to both storage copies.
	 */
	public static String calculateDeviceId(Context context) {
		String deviceId = null;
		final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String esnImei = MaskValueIDeviceEnum.ESN_IMEI.getMask(tm.getDeviceId());
		String hardware = MaskValueIDeviceEnum.HARDWARE.getMask(Build.HARDWARE);
		String model = MaskValueIDeviceEnum.MODEL.getMask(Build.MODEL);
		String wifiMacAddress = MaskValueIDeviceEnum.WIFI_MAC_ADDRESS.getMask(getWifiMacAddress(context));
		
		// upper half: IMEI hash; lower half: hardware & model hashes
		long dev = (hardware.hashCode() & model.hashCode()) & 0xffffffffL;
		dev |= (long) esnImei.hashCode() << 32;
		
		// The int hash is sign-extended to long, but the following shift by 32 moves it entirely
		// into the upper half. The lower 32 bits of the second UUID word are therefore always
		// zero.
		long wifi = wifiMacAddress.hashCode();
		wifi = wifi << 32;
		
		// UUID.toString yields 36 characters with four hyphens, and removing them leaves 32 hex
		// digits.
		deviceId = new UUID(dev, wifi).toString();
		deviceId = deviceId.replace("-", "");
		
		backupDeviceID(context, deviceId);
		return deviceId;
	}

	public static String getWifiMacAddress(Context context) {
		final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Returns null when there is no Wi-Fi service, and calculateDeviceId passes that null on
		// to the mask enum.
		if (wifi == null) return null;

		WifiInfo wifiInfo = wifi.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}
	
	/**
	 * Writes the internal copy first and the external one only when storage is mounted. Both
	 * writes share one try, so a failure on the internal write also skips the external one, and no
	 * error ever reaches the caller.
	 */
	private static void backupDeviceID(Context context, String deviceId) {
		File fileExternalStorage;
		File fileInternalStorage;
		try {
			fileInternalStorage = context.getFilesDir();
			exportDeviceID(fileInternalStorage, deviceId);
			if (isSDPresent()) {
				fileExternalStorage = Environment.getExternalStorageDirectory();
				exportDeviceID(fileExternalStorage, deviceId);
			}
		} catch (IOException e) {
		} catch (Exception e) {
		}
	}

	private static void exportDeviceID(File file, String deviceId) throws IOException {
		// The target is <base>/PS/ps.system. The same relative path is rebuilt by checkDeviceID
		// and readDeviceID, so all of them depend on DIR_NAME_DEVICE_ID and FILE_NAME_DEVICE_ID.
		File directory = new File(file + DIR_NAME_DEVICE_ID);
		File deviceID = new File(file + DIR_NAME_DEVICE_ID, FILE_NAME_DEVICE_ID);

		if (!directory.exists()) {
			directory.mkdirs();
		}

		if (!deviceID.exists()) {
			deviceID.createNewFile();
		}

		// FileWriter truncates the file, so it holds just the id with no line break, and readLine
		// in the readers returns the whole id.
		BufferedWriter bWriter = new BufferedWriter(new FileWriter(deviceID));
		bWriter.flush();
		bWriter.write(deviceId);
		bWriter.close();
	}

	public static boolean isSDPresent() {
		// Only the read-write MEDIA_MOUNTED state counts; a read-only mount returns false.
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}

	public static boolean isLandscape(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics;
	}

	public static String getVersionName(Context context) {
		// Fallback returned whenever the package lookup throws.
		String result = "99.99.99";

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = info.versionName;
		} catch (Throwable ignore) {
		}

		return result;
	}

	public static int convertDpToPixel(Context context, int dp) {
		Resources r = context.getResources();
		// applyDimension multiplies dp by the display density, and the cast truncates. For
		// example, 10 dp at density 1.5 gives 15, while 3 dp at 1.33 gives 3.99, which becomes 3.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return (int) px;
	}

	@SuppressLint("SimpleDateFormat")
	public static String retrieveBrazilianDate(Calendar calendar) {
		SimpleDateFormat sdfCalendar = new SimpleDateFormat(PagSegUtil.BRAZILIAN_DATE_MASK_PATTERN);

		return sdfCalendar.format(calendar.getTime());
	}

	@SuppressLint("SimpleDateFormat")
	public static String retrieveBrazilianTime(Calendar calendar) {
		SimpleDateFormat sdfCalendar = new SimpleDateFormat(PagSegUtil.BRAZILIAN_TIME_MASK_PATTERN);

		return sdfCalendar.format(calendar.getTime());
	}

	public static String convertNumberToScreen(BigDecimal number) {
		// Uses comma decimals and dot grouping with exactly two fraction digits, so 1234.5 becomes
		// "1.234,50".
		NumberFormat nf = createNumberFormatToScreen();
		return nf.format(number);
	}

	public static String convertNumberToString(BigDecimal number) {
		// English symbols with grouping off, so 1234.5 becomes "1234.50".
		NumberFormat nf = createNumberFormat();
		return nf.format(number);
	}

	public static BigDecimal convertCurrencyToNumber(String number) {
		String valueTemp = "";
		// Every non-digit is dropped and the rest is read as cents, so "R$ 1.234,56" becomes
		// 123456 and then 1234.56. A string with no digits makes the BigDecimal constructor throw
		// NumberFormatException.
		valueTemp = number.replaceAll("[^0-9]", "");

		BigDecimal valueReturn = new BigDecimal(valueTemp);
		// UNNECESSARY never throws here, because an integer divided by 100 is always exact at
		// scale 2.
		valueReturn = valueReturn.divide(new BigDecimal(100), 2, RoundingMode.UNNECESSARY);
		return valueReturn;
	}

	public static String convertToPlainValue(BigDecimal bigDecimal) {
		// The output depends on scale: 12.50 gives "1250" but 12.5 gives "125", so callers
		// normally pass a value already set to scale 2.
		return bigDecimal.toPlainString().replace(".", "");
	}

	public static BigDecimal formatBigDecimal(BigDecimal value) {
		// HALF_UP rounding, so 2.345 becomes 2.35 and 2.344 becomes 2.34.
		return value.setScale(2, RoundingMode.HALF_UP);
	}

	public static String formatNumberToString(BigDecimal number) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator('\0');
		// With "#" there is no minimum integer digit, so 0.5 formats as ".50", while 1234.5 gives
		// "1234.50" with no grouping.
		DecimalFormat decimalFormat = new DecimalFormat("#.00", dfs);
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setGroupingUsed(false);
		return decimalFormat.format(number);
	}

	@SuppressLint("SimpleDateFormat")
	public static String convertToPlainDate(Calendar cal, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(cal.getTime());
	}

	@SuppressLint("SimpleDateFormat")
	public static Calendar convertCalendar(String date) throws ParseException {
		// Parses with the default time zone and lenient SimpleDateFormat rules. It throws
		// ParseException when the start of the text does not fit dd/MM/yyyy HH:mm:ss.
		SimpleDateFormat format = new SimpleDateFormat(BRAZILIAN_DATE_TIME_MASK_PATTERN);

		Calendar calendar = Calendar.getInstance();
		Date convertedDate = format.parse(date);

		calendar.setTime(convertedDate);

		return calendar;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentHourDate() {
		SimpleDateFormat format = new SimpleDateFormat(BRAZILIAN_DATE_TIME_MASK_PATTERN);
		return format.format(new Date());
	}

	public static String formatDateHistory(Date date) {
		// A null date yields an empty string rather than an exception.
		if (date != null) {
			return sdfHistory.format(date);
		}

		return "";
	}

	public static String formatDateHistoryDetail(Date date) {
		if (date != null) {
			return sdfHistoryDetail.format(date);
		}

		return "";
	}

	public static String formatHistoryToken(String token) {
		if (StringUtils.isNotBlank(token) && token.length() >= 32) {
			// Applies only to inputs of at least 32 characters. It deletes everything that is not
			// an uppercase hex digit, including lowercase a-f, and then splits the first 32
			// remaining characters 8-4-4-4-12. If fewer than 32 remain, the stripped string comes
			// back without hyphens.
			return token.replaceAll("[^A-F0-9]+", "").replaceAll("([A-F0-9]{8})([A-F0-9]{4})([A-F0-9]{4})([A-F0-9]{4})([A-F0-9]{12})", "$1-$2-$3-$4-$5");
		}

		return token;
	}

	public static String formatCPF(String cpf) {
		if (StringUtils.isNotBlank(cpf) && cpf.length() >= 11) {
			// The length check runs on the raw input, punctuation included. Digits are then
			// regrouped 3.3.3-2, so "12345678901" becomes "123.456.789-01".
			return cpf.replaceAll("[^0-9]+", "").replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{2})", "$1.$2.$3-$4");
		}

		return cpf;
	}
	
	public static String formatCPFMask(String cpf) {
		if (StringUtils.isNotBlank(cpf) && cpf.length() >= 11) {
			// Keeps the first three digits and the last one, so "12345678901" becomes
			// "123.XXX.XXX-X1".
			return cpf.replaceAll("[^0-9]+", "").replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})([0-9]{1})([0-9]{1})", "$1.XXX.XXX-X$5");
		}

		return cpf;
	}

	public static String formatZipCode(String zipCode) {
		// Only exactly eight characters are split 5-3, so "12345678" becomes "12345-678"; anything
		// else is returned unchanged.
		if (StringUtils.isNotBlank(zipCode) && zipCode.length() == 8) {
			return zipCode.substring(0, 5) + "-" + zipCode.substring(5);
		}

		return zipCode;
	}

	public static String formatAddress(String name, String publicPlace, String complement, String zipCode, String district, String city, String state) {
		// The output order is name, street plus optional complement, district, city/state and the
		// formatted postal code. The postal code comes last even though it is an earlier
		// parameter, and the complement is joined with a space only when it passes isNotBlank.
		return MessageFormat.format("{0}, {1} - {2} - {3}/{4} - {5}", new String[] { name, publicPlace + (StringUtils.isNotBlank(complement) ? (" " + complement) : ""), district, city, state, formatZipCode(zipCode) });
	}

	public static String formatCurrencyWithInstallment(int installments, final String total) {
		BigDecimal installmentAmount = getInstallmentAmount(installments, total);
		// The total string is read as cents. For 3 installments and "R$ 100,00" the amount is
		// 33.34, giving "3x R$ 33,34". The replace inserts a space after the currency symbol.
		return installments + "x " + NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(installmentAmount).replace("R$", "R$ ");
	}

	public static BigDecimal getInstallmentAmount(int installments, final String total) {
		// Digits only, divided by 100, then delegated. Zero installments makes the BigDecimal
		// division throw ArithmeticException.
		return getInstallmentAmount(installments, new BigDecimal(total.replaceAll("[^0-9]", "")).divide(new BigDecimal(100)));
	}

	public static BigDecimal getInstallmentAmount(int installments, BigDecimal total) {
		// RoundingMode.UP rounds away from zero, so 100.00 over 3 gives 33.34 and the installments
		// add up to 100.02, slightly above the total.
		return total.divide(new BigDecimal(installments), 2, RoundingMode.UP);
	}

	public static String formatNumberToCurrency(final String total) {
		// Digits are read as a double count of cents, so "1.234,56" becomes 1234.56, which formats
		// as "R$ 1.234,56". A string with no digits throws NumberFormatException.
		double amount = Double.parseDouble(total.replaceAll("[^0-9]", "")) / 100;

		return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(amount).replace("R$", "R$ ");
	}

	public static String formatNumberToCurrency(BigDecimal total) {
		return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(total).replace("R$", "R$ ");
	}

	public static String formatCurrencyInstallment(BigDecimal totalWithInstallments, int installments) {
		return installments + "x " + NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(totalWithInstallments).replace("R$", "R$ ");
	}

	public static void showKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The view only supplies the window token, so any view attached to the focused window
		// works.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String getIMEI(Context context) {

		String deviceId;
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// If TelephonyManager is missing or returns null or empty, falls back to
		// Settings.Secure.ANDROID_ID.
		if (telephonyMgr != null) {
			deviceId = telephonyMgr.getDeviceId();
		} else {
			deviceId = null;
		}

		if (deviceId == null || deviceId.length() == 0) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}

	private static NumberFormat createNumberFormat() {
		DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setParseIntegerOnly(false);
		// Only the two-fraction-digit and grouping settings affect format; setParseBigDecimal and
		// setParseIntegerOnly change parse behaviour only.
		decimalFormat.setParseBigDecimal(true);
		return decimalFormat;
	}

	private static NumberFormat createNumberFormatToScreen() {

		DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
		// Fixed separators override the device locale, so screen output looks the same on every
		// language setting.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		dfs.setGroupingSeparator('.');
		decimalFormat.setDecimalFormatSymbols(dfs);
		decimalFormat.setGroupingUsed(true);
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setParseIntegerOnly(false);
		decimalFormat.setParseBigDecimal(true);
		return decimalFormat;
	}

	public static Bitmap getBitmapFromClasspath(Context context, String name) {
		final BitmapFactory.Options options = getBitmapOptions(context);
		final String path = getBitmapPath(name, options);

		Log.d("LIBRARY", "path: " + path);

		// Resolves img/<hdpi|xxhdpi>/<name>.png through the class loader. A missing resource
		// yields a null bitmap without an exception.
		InputStream is = PagSegUtil.class.getClassLoader().getResourceAsStream(path);
		Log.d("LIBRARY", "is: " + is);

		Bitmap bitmap = null;
		if (is != null) {
			bitmap = BitmapFactory.decodeStream(is, null, options);
			Log.d("LIBRARY", "bitmap: " + bitmap);
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return bitmap;
	}

	public static Drawable getDrawableFromClasspathWithIntrinsicBounds(Context context, String name) {
		final BitmapFactory.Options options = getBitmapOptions(context);
		final String path = getBitmapPath(name, options);

		Log.d("LIBRARY", "path: " + path);

		InputStream is = PagSegUtil.class.getClassLoader().getResourceAsStream(path);
		Log.d("LIBRARY", "is: " + is);

		// The stream may be null here, and null is returned in that case. Bounds are set to the
		// intrinsic size so the drawable is sized before it is drawn.
		Drawable result = BitmapDrawable.createFromResourceStream(null, null, is, name, options);
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
		}
		if (result != null) {
			result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
		}

		return result;
	}

	private static BitmapFactory.Options getBitmapOptions(Context context) {
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final int dpi = dm.densityDpi;

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder scales from inDensity to inTargetDensity. A 320 dpi screen takes the default
		// branch and scales the 480 dpi images by 2/3, while a 160 dpi screen scales the 240 dpi
		// images by 2/3.
		options.inScreenDensity = dpi;
		options.inTargetDensity = dpi;

		// low to high densities use the hdpi images, everything else the xxhdpi ones
		switch (dpi) {
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_TV:
				options.inDensity = DisplayMetrics.DENSITY_HIGH;
				break;

			default:
				options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
				break;
		}

		return options;
	}

	private static String getBitmapPath(String name, BitmapFactory.Options options) {
		// The folder is chosen only from inDensity, so any new density branch in getBitmapOptions
		// needs a matching folder name here.
		return "img/" + (options.inDensity == DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" : "hdpi") + "/" + name + ".png";
	}

	public static String getCreditCardResource(String cardName) {
		TreeSet<String> cards = new TreeSet<String>();
		cards.add("visa");
		cards.add("mastercard");
		cards.add("amex");
		cards.add("diners");
		cards.add("hipercard");
		cards.add("aura");
		cards.add("banricompras");
		cards.add("elo");
		cards.add("brasilcad");
		cards.add("cabal");
		cards.add("fortbr");
		cards.add("maestro");
		cards.add("personal");

		// The match is exact and case-sensitive, so "visa" yields "flag_visa" while "VISA" or
		// null-safe unknowns fall back to "flag_na".
		return cards.contains(cardName) ? "flag_" + cardName : "flag_na";
	}

	public static Typeface getTypeface(Context context, String fontFamily) {
		// On a cache miss the classpath font is copied to a temp file in the cache dir, and
		// Typeface.createFromFile loads it from there.
		Typeface tf = typefaces.get(fontFamily);

		if (tf == null) {
			try {
				final String path = "font/" + fontFamily;
				final InputStream is = PagSegUtil.class.getClassLoader().getResourceAsStream(path);
				final File f = File.createTempFile("font", fontFamily, context.getCacheDir());

				final OutputStream os = new FileOutputStream(f);

				final byte buf[] = new byte[1024];
				int len;

				// read returns -1 at end of stream, which ends the loop. If the resource is
				// missing, is is null and the resulting exception is swallowed below.
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}

				os.close();
				is.close();

				tf = Typeface.createFromFile(f);

				if (tf != null) {
					typefaces.put(fontFamily, tf);
				}
			} catch (Exception e) {
			}
		}

		// Failures fall back to the normal default typeface without caching it, so the load is
		// retried on the next call.
		if (tf == null) {
			tf = Typeface.defaultFromStyle(Typeface.NORMAL);
		}

		return tf;
	}

	public static String getSystemProperty(String key) {
		String ret = "";

		try {
			// Calls the hidden static SystemProperties.get(String) by reflection; the receiver
			// passed to invoke is ignored for a static method. Any failure leaves the empty-string
			// result.
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");

			Class<?>[] paramTypes = new Class[1];
			paramTypes[0] = String.class;

			Object[] params = new Object[1];
			params[0] = new String(key);

			Method get = systemPropertiesClass.getMethod("get", paramTypes);
			Object invokeResult = get.invoke(systemPropertiesClass, params);

			ret = (String) invokeResult;
		} catch (Exception e) {
		}

		return ret;
	}

	public static Menu createMenuInstance(Context context) {
		Menu result = null;

		try {
			// Builds the internal MenuBuilder through its Context constructor by reflection. It
			// returns null and prints the stack trace if that class or constructor is unavailable.
			Class<?> cl = Class.forName("com.android.internal.view.menu.MenuBuilder");
			Constructor<?> cons = cl.getDeclaredConstructor(new Class[] { Context.class });
			result = (Menu) cons.newInstance(new Object[] { context });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static long getRelativeDate(int days, int relativeField) {
		Calendar validDate = (Calendar) Calendar.getInstance().clone();
		validDate.setTime(new Date());
		// relativeField is any Calendar field, so (2, Calendar.MONTH) adds two months and (-1,
		// Calendar.DAY_OF_MONTH) goes back one day. The result is epoch milliseconds.
		validDate.add(relativeField, days);

		return validDate.getTimeInMillis();
	}

	public static boolean validateField(EditText editText) {
		// Whitespace-only text counts as filled; only an empty string fails.
		return (editText.getText().toString() != null && !"".equals(editText.getText().toString()));
	}

	public static boolean isLogged(Context context) {
		// Any stored user name other than the empty string counts as logged in.
		return !"".equals(DataStorageApp.getUserName(context));
	}

	public static View.OnTouchListener hideKeyboardListener(final Activity activity) {
		return new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				hideKeyboard(activity, view);
				// Returning false leaves the touch unconsumed, so the view still handles it
				// normally after the keyboard is hidden.
				return false;
			}
		};
	}

	public static boolean isLaunchedByHistory(Activity activity) {
		Intent intent = activity.getIntent();
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
	}

	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network must be both available and connected; having no active network returns
		// false.
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());

	}

	public static void enableIntent(Context context, Class<?> c) {
		PackageManager pm = context.getPackageManager();

		ComponentName componentName = new ComponentName(context, c);
		// DONT_KILL_APP keeps the app process running while the component state changes.
		pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public static void maskWithPassword(EditText editText) {
		// Numeric-only input shown as password dots.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	public static void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public static void callWebBrowser(Activity activity, String url) {
	    // startActivity throws ActivityNotFoundException when nothing can handle the URL.
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    activity.startActivity(i);
	}

	/**
	 * Returns null if a NullPointerException occurs during the lookup phase. Later I/O or null
	 * errors are swallowed and return whatever id was found so far.
	 */
	public static String checkDeviceID(Context context) {
		File fileExternalStorage = null;
		File deviceIdFile = null;
		File fileInternalStorage = null;

		boolean exportFileToInternalStorage = false;
		boolean exportFileToExternalStorage = false;

		boolean createNewDeviceID = false;

		String deviceId = null;
		String deviceIdPreferences;

		// the internal copy wins over the external one; a missing copy is restored from the other
		try {
			String deviceIdPathExternalStorage = Environment.getExternalStorageDirectory() + DIR_NAME_DEVICE_ID;
			String deviceIdPathInternalStorage = context.getFilesDir() + DIR_NAME_DEVICE_ID;

			fileExternalStorage = new File(deviceIdPathExternalStorage, FILE_NAME_DEVICE_ID);

			fileInternalStorage = new File(deviceIdPathInternalStorage, FILE_NAME_DEVICE_ID);

			deviceIdPreferences = DataStorageApp.getDeviceID(context);

			if (fileInternalStorage.exists()) {
				deviceIdFile = fileInternalStorage;

				if (!fileExternalStorage.exists()) {
					exportFileToExternalStorage = true;
				}
			} else {
				if (fileExternalStorage.exists()) {
					deviceIdFile = fileExternalStorage;
					exportFileToInternalStorage = true;
				} else {
					// Used only when neither file exists. The value is not written back to the
					// files here.
					if (!deviceIdPreferences.equals("")) {
						deviceId = deviceIdPreferences;
					} else {
						createNewDeviceID = true;
					}
				}
			}

			if (createNewDeviceID) {
				// calculateDeviceId already writes both file copies, so none of the export flags
				// are set on this path.
				deviceId = calculateDeviceId(context);
			}
		} catch (NullPointerException e) {
			return null;
		}

		try {
			if (deviceIdFile != null) {
				BufferedReader br = new BufferedReader(new FileReader(deviceIdFile));
				// When a file was found its first line wins over the stored preference value.
				deviceId = br.readLine();
				br.close();
			}

			// The preference is written only when it was empty, so an existing preference is never
			// overwritten even if the file holds a different id.
			if (deviceIdPreferences.equals("")) {
				DataStorageApp.setDeviceID(context, deviceId);
			}

			if (exportFileToInternalStorage) exportDeviceID(context.getFilesDir(), deviceId);

			// A missing external copy is restored only while storage is mounted. A missing
			// internal copy is always restored.
			if (exportFileToExternalStorage && isSDPresent()) exportDeviceID(Environment.getExternalStorageDirectory(), deviceId);

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}

		return deviceId;
	}

	public static String readDeviceID(Context context)  {
		BufferedReader br;
		File deviceIdFile = null;
		String deviceIdPathSDCARD = null;
		String deviceIdPathFiles = null;
		File deviceIdFileSDCARD = null;
		File deviceIdFileFiles = null;
		String deviceId = DataStorageApp.getDeviceID(context);

		// A non-empty stored value is returned at once without touching the files.
		if (deviceId.equals("")) {
			deviceId = null;
			try {
				deviceIdPathSDCARD = Environment.getExternalStorageDirectory() + DIR_NAME_DEVICE_ID;
				deviceIdPathFiles = context.getFilesDir() + DIR_NAME_DEVICE_ID;

				deviceIdFileSDCARD = new File(deviceIdPathSDCARD, FILE_NAME_DEVICE_ID);
				deviceIdFileFiles = new File(deviceIdPathFiles, FILE_NAME_DEVICE_ID);

				if (deviceIdFileFiles.exists()) {
					deviceIdFile = deviceIdFileFiles;
				} else if (deviceIdFileSDCARD.exists()) {
					deviceIdFile = deviceIdFileSDCARD;
				} else {
					// With no file at all, checkDeviceID decides between the stored value and a
					// new id.
					return checkDeviceID(context);
				}

				// Unlike checkDeviceID, reading a file here neither updates the stored value nor
				// restores the other copy. On an I/O error the id stays null.
				br = new BufferedReader(new FileReader(deviceIdFile));
				deviceId = br.readLine();
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return deviceId;
	}
}
