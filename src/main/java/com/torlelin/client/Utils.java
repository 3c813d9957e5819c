package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Logging, path and file helpers of the clients.
 */
public class Utils {

	/**
	 * At least two characters before the colon, so a drive letter such as "C:" does not match.
	 */
	private static final Pattern URI_SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:.*", Pattern.DOTALL);

	/**
	 * A logger that prints messages at or above the given level, with the stack trace of the
	 * throwable, to standard output.
	 */
	public static ILogger initDefaultLogger(final Level level) {
		return new ILogger() {
			@Override
			public void log(Level messageLevel, Object message, Throwable throwable) {
				// Messages below the given level are dropped.
				if (messageLevel.compareTo(level) >= 0) {
					System.out.println(messageLevel + ": " + message);
					if (throwable != null) {
						throwable.printStackTrace(System.out);
					}
				}
			}
		};
	}

	public static String getTempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * @return "" for no prefix, else the prefix with one leading "/" and no trailing "/"
	 */
	public static String fixUrlPathPrefix(String urlPathPrefix) {
		if (urlPathPrefix == null) {
			return "";
		}
		// Example: "//ehm/" gives "/ehm"; "/" and "" give "".
		String prefix = urlPathPrefix.replaceAll("^/+", "").replaceAll("/+$", "");
		return prefix.isEmpty() ? "" : "/" + prefix;
	}

	/**
	 * @return the path without the session id and the separator after it
	 */
	public static String removeSessionID(String path, String sessionId) {
		if (path == null || sessionId == null || sessionId.isEmpty()) {
			return path;
		}
		// The id is quoted so it matches literally, and only its first occurrence followed by / or
		// \ goes. Example: "abc/r.zip" with id "abc" gives "r.zip".
		return path.replaceFirst(Pattern.quote(sessionId) + "[/\\\\]", "");
	}

	/**
	 * @return false for an empty value and for a reference with a scheme of two or more letters,
	 *         such as "cloud:com.app"; a drive letter such as "C:\\a.apk" is a path
	 */
	public static boolean isFilePath(String value) {
		// null also gives false.
		return value != null && !value.isEmpty() && !URI_SCHEME.matcher(value).matches();
	}

	public static String createTestReportDirectory(String location) {
		File directory = new File(location);
		// The result of mkdirs is ignored; the path is returned even if the folder could not be
		// made.
		directory.mkdirs();
		return directory.getAbsolutePath();
	}

	/**
	 * @return the destination, or when it is empty the source's file name in the working directory
	 */
	public static String getDestinationDirectory(String source, String destination) {
		if (destination != null && !destination.isEmpty()) {
			return destination;
		}
		// Example: source "x/y/app.apk" with no destination gives "<user.dir>/app.apk".
		return new File(System.getProperty("user.dir"), new File(source).getName()).getAbsolutePath();
	}

	public static File prepareDownloadDestination(String destination) {
		File file = new File(destination);
		// The absolute form gives a parent even for a bare name such as "a.apk".
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return file;
	}

	/**
	 * Skips hidden entries, whose names start with ".".
	 */
	public static FileFilter getProjectBaseDirectoryFileFilter() {
		return new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.getName().startsWith(".");
			}
		};
	}

	/**
	 * Zips the entries of the folder that the filter accepts into "folder name".zip in the temp
	 * directory.
	 */
	public static File compressFolder(String folder, FileFilter fileFilter) throws IOException {
		File source = new File(folder);
		// Compressing another folder of the same name overwrites this zip.
		File zip = new File(getTempDirectory(), source.getName() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			addToZip(out, source, "", fileFilter);
		}
		return zip;
	}

	private static void addToZip(ZipOutputStream out, File folder, String prefix, FileFilter fileFilter) throws IOException {
		// listFiles gives null when the path is not a folder or can't be read.
		File[] files = folder.listFiles(fileFilter);
		if (files == null) {
			throw new IOException("Not a folder: " + folder);
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				// Folder entries end in "/" so they unzip as folders; an empty folder is kept.
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				addToZip(out, file, name + "/", fileFilter);
			} else {
				out.putNextEntry(new ZipEntry(name));
				FileUtils.copyFile(file, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Extracts the zip into the destination and deletes the zip.
	 *
	 * @return the destination's absolute path
	 */
	public static String unzipFile(String destination, String zipFile) throws IOException {
		File target = new File(destination);
		// The separator keeps a sibling such as "out2" from passing as inside "out".
		String targetFolder = target.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(target, entry.getName());
				// Rejects entries such as "../x" that would land outside the destination.
				if (!file.getCanonicalPath().startsWith(targetFolder)) {
					throw new IOException("Zip entry outside of " + destination + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					FileUtils.copyInputStreamToFile(zip.getInputStream(entry), file);
				}
			}
		}
		// Reached only when every entry was written; a failure leaves the zip in place.
		deleteFileOrDirectory(new File(zipFile));
		return target.getAbsolutePath();
	}

	/**
	 * Deletes a file or a folder with all it holds; null is ignored.
	 */
	public static void deleteFileOrDirectory(File file) {
		FileUtils.deleteQuietly(file);
	}
}
