package mobi.jalvato.android.cache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mobi.jalvato.android.core.UniversoManager;

/**
 * An AES-encrypted file cache for downloaded content.
 *
 * Files are stored in the external cache directory, or in the internal
 * cache directory if that is unavailable, under randomly generated names.
 * The file name mapping is stored in a serialized file. When the manager
 * is ready, files that are no longer in the map are removed. Otherwise
 * the whole cache is cleared.
 */
public class DiskCache implements FilenameFilter, Runnable {
	// Encryption key, instance and mapping of cached files
	private final HashSet<String> evictKeys = new HashSet<String>();
	private final SecretKeySpec keySpec;
	private final HashMap<String, String> index;
	private final Context context;
	private final File cacheDir;
	private final Cipher cipher;
	private final SecureRandom random = new SecureRandom();

	// Dirty flag for mapping
	private boolean dirty;

	// Session-active set of used entries
	private HashSet<String> usedKeys = null;
	private HashSet<String> keepFiles = null;

	public DiskCache(Context context, byte[] key) {
		this.context = context;
		SecretKeySpec keySpec = null;
		Cipher cipher = null;
		try {
			keySpec = new SecretKeySpec(key, "AES");
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
		} catch (Exception e) {
		}
		this.keySpec = keySpec;
		this.cipher = cipher;
		File cacheDir = cipher != null ? ImageLoader.externalCacheDir(context.getPackageName()) : null;
		if (cacheDir == null)
			cacheDir = context.getCacheDir();
		this.cacheDir = cacheDir;
		HashMap<String, String> index = loadIndex();
		dirty = index == null;
		if (index == null)
			index = new HashMap<String, String>();
		this.index = index;
	}

	/**
	 * Writes data to disk
	 *
	 * If the data is large and the manager is not ready, the key is
	 * added to the list of keys to be evicted next time the mapping is saved.
	 *
	 * @param key Display key
	 * @param data Data to write
	 * @param deflate Should the data be compressed before encryption
	 */
	private void saveEntry(String key, byte[] data, boolean deflate) {
		try {
			File file = File.createTempFile("uni", "", cacheDir);
			if (writeStream(new FileOutputStream(file), data, deflate)) {
				synchronized (index) {
					if (data.length > 32*1024 && !UniversoManager.peekInstance().isCacheEnabled())
						evictKeys.add(key);
					dirty = true;
					index.put(key, file.getName());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes data to stream
	 *
	 * @param out Output stream
	 * @param data Data to write
	 * @param deflate Should the data be compressed before encryption
	 * @return True if write completed successfully
	 */
	private boolean writeStream(OutputStream out, byte[] data, boolean deflate) {
		try {
			if (cipher != null) {
				// a Cipher of its own: loader threads write and read entries at the same time
				Cipher cipher = Cipher.getInstance(this.cipher.getAlgorithm());
				byte[] iv = new byte[12];
				random.nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));
				out.write(iv);
				out = new CipherOutputStream(out, cipher);
			}
			if (deflate)
				out = new DeflaterOutputStream(out);
			out.write(data);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				out.close();
			} catch (Exception e1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads a file
	 *
	 * @param key Display key
	 * @param file File to read
	 * @param mode Requested cache mode
	 * @param force Read the file regardless of its age
	 * @return File contents or null if it could not be read
	 */
	private byte[] readCached(String key, File file, int mode, boolean force) {
		UniversoManager manager = UniversoManager.peekInstance();
		byte[] data = null;
		boolean isAvailable = file.exists();
		if (isAvailable) {
			// Age is only checked unless forced or while ready and offline
			boolean fresh = true;
			if (!force && (!manager.isCacheEnabled() || manager.isOnline())) {
				long age = System.currentTimeMillis() - file.lastModified();
				fresh = age > 0 && (mode != 0 || age < 60000L);
			}
			if (fresh) {
				try {
					data = readStream(new FileInputStream(file), mode == 0);
				} catch (Exception e) {
				}
			}
		}
		if (!isAvailable || (data == null && (force || !manager.isCacheEnabled())))
			removeEntry(key, file);
		return data;
	}

	/**
	 * Reads all data from stream
	 *
	 * This will not read more than 1MB.
	 * The input stream will always be closed.
	 *
	 * @param in Input stream
	 * @param deflate Is the data compressed
	 * @return Read data or null if an error occured
	 */
	private byte[] readStream(InputStream in, boolean deflate) {
		byte[] data = null;
		try {
			if (cipher != null) {
				Cipher cipher = Cipher.getInstance(this.cipher.getAlgorithm());
				byte[] iv = new byte[12];
				new DataInputStream(in).readFully(iv);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, iv));
				in = new CipherInputStream(in, cipher);
			}
			if (deflate)
				in = new InflaterInputStream(in);
			data = ImageLoader.readAll(in);
		} catch (Exception e) {
			try {
				in.close();
			} catch (Exception e1) {
			}
		}
		return data;
	}

	/**
	 * Loads the cache mapping from file
	 *
	 * @return Mapping of null if reading failed
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, String> loadIndex() {
		HashMap<String, String> index = null;
		try {
			FileInputStream file = context.openFileInput("cacheIdx");
			try {
				ObjectInputStream objIn = new ObjectInputStream(file);
				try {
					index = (HashMap<String, String>) objIn.readObject();
				} finally {
					objIn.close();
				}
			} catch (IOException e) {
				file.close();
				throw e;
			}
		} catch (Exception e) {
		}
		return index;
	}

	/**
	 * Selects files not present in the cache mapping
	 *
	 * @see FilenameFilter
	 *
	 * @param dir File directory
	 * @param file File to consider
	 * @return True if file should be deleted
	 */
	@Override
	public boolean accept(File dir, String file) {
		return !keepFiles.contains(file);
	}

	/**
	 * Deletes files not present in the cache mapping
	 */
	private void sweep() {
		if (UniversoManager.peekInstance().isCacheEnabled()) {
			synchronized (index) {
				keepFiles = new HashSet<String>(index.values());
			}
			File[] files = cacheDir.listFiles(this);
			keepFiles = null;
			if (files != null && files.length > 0)
				for (File file : files)
					file.delete();
		} else {
			File[] files = cacheDir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files)
					file.delete();
				synchronized (index) {
					dirty = true;
					index.clear();
					evictKeys.clear();
				}
			}
		}
	}

	/**
	 * Saves the cache mapping to file
	 *
	 * @return True if mapping was saved successfully
	 */
	public boolean saveIndex() {
		synchronized (index) {
			if (!dirty)
				return true;
			for (String key: evictKeys)
				removeEntry(key, null);
			evictKeys.clear();
		}

		try {
			FileOutputStream file = context.openFileOutput("cacheIdx", Context.MODE_PRIVATE);
			try {
				ObjectOutputStream objOut = new ObjectOutputStream(file);
				try {
					synchronized (index) {
						objOut.writeObject(index);
						dirty = false;
					}
					return true;
				} finally {
					objOut.close();
				}
			} catch (IOException e) {
				file.close();
				throw e;
			}
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Removes entry from cache mapping
	 *
	 * @param key Display key
	 */
	public void removeEntry(String key, File file) {
		String name;
		synchronized (index) {
			dirty = true;
			name = index.remove(key);
		}
		if (file != null)
			file.delete();
		else if (name != null)
			new File(cacheDir, name).delete();
	}

	/**
	 * Removes unused keys from cache mapping
	 *
	 * @param evictEntries If false no entries will be evicted
	 */
	public void evictUnused(boolean evictEntries) {
		if (evictEntries) {
			HashSet<String> evict = new HashSet<String>();
			synchronized (index) {
				for (String key: index.keySet())
					if (!usedKeys.contains(key))
						evict.add(key);
			}
			for (String key: evict)
				removeEntry(key, null);
		}
		synchronized (index) {
			usedKeys = null;
		}
	}

	/**
	 * Checks if the disk cache is enabled
	 *
	 * @return True if enabled
	 */
	public boolean isEnabled() {
		return cipher != null;
	}

	/**
	 * Loads an entry from disk
	 *
	 * @param requestUrl URL to download data from if necessary
	 * @param key Display key
	 * @param mode Requested cache mode
	 * @param networkFirst Read cached only if download fails
	 * @return Buffered file contents or null if download failed
	 */
	public byte[] fetch(String requestUrl, String key, int mode, boolean networkFirst) {
		byte[] data = null;
		File file = null;
		boolean cacheEnabled = UniversoManager.peekInstance().isCacheEnabled();
		String name;
		synchronized (index) {
			if (cacheEnabled && usedKeys != null)
				usedKeys.add(key);
			name = index.get(key);
		}
		if (name != null) {
			file = new File(cacheDir, name);
			if (networkFirst) {
				if (!cacheEnabled)
					removeEntry(key, file);
			} else
				data = readCached(key, file, mode, false);
		}

		if (data == null) {
			data = ImageLoader.download(requestUrl);
			if (data != null)
				saveEntry(key, data, mode == 0);
			else if (cacheEnabled && file != null)
				data = readCached(key, file, mode, true);
		}
		return data;
	}

	/**
	 * Starts tracking the entries used in this session
	 */
	public void beginSession() {
		usedKeys = new HashSet<>();
	}

	@Override
	public void run() {
		sweep();
	}
}
