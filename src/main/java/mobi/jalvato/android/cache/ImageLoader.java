package mobi.jalvato.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.List;

import mobi.jalvato.android.core.UniversoManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Universo image loader
 *
 * This static class is used to acquire encoded image data and to load
 * {@link android.graphics.Bitmap}s. It also provides access to the
 * Universo API {@code image.php} for scaling an image proxied from the server.
 *
 * Encoded image data is kept in a static memory cache.
 */
public class ImageLoader {
	/**
	 * Internal data cache
	 *
	 * Contains encoded bitmaps.
	 */
	private static final android.support.v4.util.LruCache<String, byte[]> memoryCache = new android.support.v4.util.LruCache<String, byte[]>(40);

	/**
	 * Adds data to cache and decodes it
	 *
	 * @param key Cache key
	 * @param data Encoded image data
	 * @return Decoded bitmap
	 */
	private static Bitmap decodeAndCache(String key, byte[] data) {
		synchronized (memoryCache) {
			if (memoryCache.get(key) == null)
				memoryCache.put(key, data);
		}
		return decodeBitmap(data);
	}

	/**
	 * Decodes a bitmap
	 *
	 * @param data Encoded bitmap data
	 * @return Bitmap or null if decoding failed
	 */
	public static Bitmap decodeBitmap(byte[] data) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp != null)
			bmp.setDensity(0);
		return bmp;
	}

	/**
	 * Builds an {@code image.php} request URL
	 *
	 * @param path URL to load
	 * @param width Requested image width
	 * @param height Requested image height
	 * @param commandMask Command mask
	 *      0x1 Scale to display size
	 *      0x2 Crop ration fill
	 * @return URL to proxied and scaled image
	 */
	public static String buildImageUrl(String path, int width, int height, int commandMask) {
		if (width < 1 && height < 1)
			return path;
		StringBuilder url = new StringBuilder(256);
		url.append(UniversoManager.peekInstance().getMediaApiUrl());
		url.append("image.php?url=").append(Uri.encode(path));
		url.append("&size=");
		if (width > 0)
			url.append(width);
		if (height > 0)
			url.append('x').append(height);
		if ((commandMask & 0x1) != 0)
			url.append("&limited_size=true");
		if ((commandMask & 0x2) != 0)
			url.append("&crop=true");
		return url.toString();
	}

	/**
	 * Generates a random seed
	 *
	 * @return Random bits using the most secure means possible
	 */
	public static byte[] randomSeed() {
		File randomSource = new File("/dev/urandom");
		try {
			DataOutputStream seed = new DataOutputStream(new FileOutputStream(randomSource));
			try {
				seed.writeLong(System.currentTimeMillis());
				seed.writeLong(System.nanoTime());
				seed.writeInt(android.os.Process.myPid());
				seed.writeInt(android.os.Process.myUid());
			} finally {
				seed.close();
			}
		} catch (Exception e) {
		}

		byte[] bytes = new byte[512];
		try {
			DataInputStream read = new DataInputStream(new FileInputStream(randomSource));
			try {
				read.readFully(bytes);
			} finally {
				read.close();
			}
		} catch (Exception e) {
			new SecureRandom().nextBytes(bytes);
		}

		return bytes;
	}

	/**
	 * Reads all input stream
	 *
	 * This will not read more than 1MB.
	 * The input stream will always be closed.
	 *
	 * @param in Input stream
	 * @return Buffer of data using standard encoding scheme
	 */
	public static byte[] readAll(InputStream in) {
		byte[] data = null;
		byte[] buf = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
		try {
			while (out.size() < 1024*1024) {
				int read = in.read(buf);
				if (read == -1)
					break;
				out.write(buf, 0, read);
			}
			data = out.toByteArray();
		} catch (IOException e) {
		}
		try {
			in.close();
		} catch (IOException e) {
			data = null;
		}
		return data;
	}

	/**
	 * Reads specified amount of data from stream
	 *
	 * @param in Input stream
	 * @param length Requested number of bytes
	 * @return Buffer of data using standard encoding scheme or null if request could not be satisfied
	 */
	public static byte[] readFully(InputStream in, int length) {
		int total = 0;
		byte[] data = new byte[length];
		while (total < length) {
			int read = 0;
			try {
				read = in.read(data, total, length - total);
			} catch (IOException e) {
				data = null;
				break;
			}
			if (read == -1)
				break;
			total += read;
		}
		if (data != null && total != length)
			data = null;
		try {
			in.close();
		} catch (IOException e) {
			data = null;
		}
		return data;
	}

	/**
	 * Downloads data from path
	 *
	 * @param path URL to download
	 * @return Buffered file contents or null if request or download failed
	 */
	public static byte[] download(String path) {
		return execute(path, new HttpGet(path));
	}

	/**
	 * Posts form data to path
	 *
	 * @param path URL to post to
	 * @param form Strings to send
	 * @return Buffered file contents or null if request or download failed
	 */
	public static byte[] postForm(String path, List<NameValuePair> form) {
		return postForm(path, form, null);
	}

	/**
	 * Posts form data to path
	 *
	 * @param path URL to post to
	 * @param form Strings to send
	 * @param logTag Optional log tag for debugging
	 * @return Buffered file contents or null if request or download failed
	 */
	public static byte[] postForm(String path, List<NameValuePair> form, String logTag) {
		HttpPost request = new HttpPost(path);
		try {
			request.setEntity(new UrlEncodedFormEntity(form));
		} catch (Exception e) {
			return null;
		}
		return execute(path, request, logTag);
	}

	/**
	 * Executes HTTP request
	 *
	 * @param path URL
	 * @param request Prepared request
	 * @return Buffered file contents or null if request or download failed
	 */
	public static byte[] execute(String path, HttpRequestBase request) {
		return execute(path, request, null);
	}

	/**
	 * Executes HTTP request
	 *
	 * @param path URL
	 * @param request Prepared request
	 * @param logTag Optional log tag for debugging
	 * @return Buffered file contents or null if request or download failed
	 */
	public static byte[] execute(String path, HttpRequestBase request, String logTag) {
		byte[] data = null;
		HttpClient client = new DefaultHttpClient();
		int status;
		HttpResponse response;
		try {
			response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			return null;
		}
		if (logTag != null && response != null) {
			Log.w(logTag, Integer.toString(status));
			Log.w(logTag, String.valueOf(response.getEntity()));
		}

		if (status == 204) {
			data = new byte[0];
		} else {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream in;
				try {
					in = entity.getContent();
				} catch (Exception e) {
					request.abort();
					return null;
				}

				long fileSize = entity.getContentLength();
				if (fileSize > 1024*1024) {
					try {
						in.close();
					} catch (Exception e) {
					}
					request.abort();
				} else {
					if (fileSize < 1)
						data = ImageLoader.readAll(in);
					else
						data = ImageLoader.readFully(in, (int)fileSize);
					try {
						entity.consumeContent();
					} catch (Exception e) {
					}
					if (data != null)
						Log.w("Debugg", new String(data));
				}
			}
		}
		// an error status's body is no content
		return status < 300 ? data : null;
	}

	/**
	 * Loads a bitmap from cache or loads and caches it
	 *
	 * @param key Image URL
	 * @return Decoded bitmap or null if decoding failed
	 */
	public static Bitmap loadBitmap(String key) {
		Bitmap bitmap = getCachedBitmap(key);
		if (bitmap == null) {
			byte[] data = UniversoManager.peekInstance().readFile(null, key);
			if (data != null)
				bitmap = decodeAndCache(key, data);
		}
		return bitmap;
	}

	/**
	 * Fetches a bitmap from cache
	 *
	 * @param url Request URL for {@code image.php}
	 * @param width Requested image display width
	 * @param height Requested image height
	 * @param commandMask Image command mask
	 *      0x1 Scale to display size
	 *      0x2 Crop ration fill
	 * @return Decoded bitmap or null if it is not cached or decoding failed
	 */
	public static Bitmap loadScaledBitmap(String url, int width, int height, int commandMask) {
		if (url == null || url.length() < 1)
			return null;
		else
			return getCachedBitmap(buildImageUrl(url, width, height, commandMask));
	}

	/**
	 * Gets cache directory for the application
	 *
	 * @param packageName Name of application package
	 * @return Cache directory or null if cache is inaccessible
	 */
	public static File externalCacheDir(String packageName) {
		String state = Environment.getExternalStorageState();
		String path = "Android/data/" + packageName + "/cache";

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File root = Environment.getExternalStorageDirectory();
			if (root != null && root.canWrite()) {
				File cache = new File(root, path);
				if (cache.isDirectory() || cache.mkdirs())
					return cache;
			}
		}
		return null;
	}

	/**
	 * Fetches encoded image from cache
	 *
	 * @param url Request URL for {@code image.php}
	 * @param width Requested image display width
	 * @param height Requested image height
	 * @param commandMask Image command mask
	 *      0x1 Scale to display size
	 *      0x2 Crop ration fill
	 * @return File contents using standard encoding or null if it is not cached
	 */
	public static byte[] loadScaledBytes(String url, int width, int height, int commandMask) {
		if (url == null || url.length() < 1)
			return null;
		else
			return memoryCache.get(buildImageUrl(url, width, height, commandMask));
	}

	/**
	 * Decodes a bitmap present in cache
	 *
	 * @param url Cache key
	 * @return Bitmap is present in cache or null
	 */
	private static Bitmap getCachedBitmap(String url) {
		Bitmap bmp = null;
		if (url != null) {
			byte[] decoded = memoryCache.get(url);
			if (decoded != null)
				bmp = decodeBitmap(decoded);
		}
		return bmp;
	}

	/**
	 * Loads bitmap from cache or loads and caches it
	 * @param url Request URL for {@code image.php}
	 * @param width Requested image display width
	 * @param height Requested image height
	 * @param commandMask Image command mask
	 * @return Decoded bitmap or null if decoding failed
	 */
	static Bitmap decodeScaled(String url, int width, int height, int commandMask) {
		String newUrl = buildImageUrl(url, width, height, commandMask);
		Bitmap bitmap = getCachedBitmap(newUrl);
		if (bitmap == null) {
			byte[] data = UniversoManager.peekInstance().fetchBytes(newUrl, newUrl, 1, false);
			if (data != null)
				bitmap = decodeAndCache(newUrl, data);
		}
		return bitmap;
	}
}
