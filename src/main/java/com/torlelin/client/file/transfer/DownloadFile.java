/*
 * Downloads one remote file over GET. The remote path goes out as a "file-path" header, and the
 * response body is streamed to a temp file named by the "file-name" response header. That file is
 * then copied to the requested destination and optionally unzipped. The temp file is deleted after
 * the copy whether or not the copy succeeded, and the returned string is the final local path. A
 * non-200 response becomes a RuntimeException carrying the server's body text.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class DownloadFile extends FileTransfer {

	private static final String FILE_PATH_REMOTE_MACHINE = "file-path";
	private static final String FILE_NAME = "file-name";
	
	private DownloadInfo downloadInfo;

	public DownloadFile(ConnectionInfo connectionInfo, DownloadInfo downloadInfo) {
		super(connectionInfo);
		// Added before executeRequest so that injectAdditionalInfo sends it; later changes to
		// downloadInfo's remote path do not reach this transfer.
		addAdditionalInfo(FILE_PATH_REMOTE_MACHINE, downloadInfo.getFilePathOnRemoteMachine());
		this.downloadInfo = downloadInfo;
	}

	@Override
	protected HttpUriRequest buildRequest(String downloadUrl) {
		return new HttpGet(downloadUrl);
	}
	
	@Override
	protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException {
		InputStream in = null;
		FileOutputStream out = null;
		
		String fileName = getFileName(httpResponse);

		// getName keeps only the last path segment, so a header value "a/b/report.zip" is written
		// as "report.zip" in the temp directory.
		File tempDownloadedFile = new File(Utils.getTempDirectory(), new File(fileName).getName());
		
		try {
			in = httpResponse.getEntity().getContent();
			out = new FileOutputStream(tempDownloadedFile);
			IOUtils.copy(in, out);
		} catch(Exception e) {
			_log.log(Level.WARN, e.getMessage(), e);
			Utils.deleteFileOrDirectory(tempDownloadedFile);
			// With precise rethrow, only the IOException or unchecked exceptions from the try can
			// arrive here, which matches the throws clause.
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
		
		String fileLocation = copyTempFileToRequestedLocation(tempDownloadedFile);

		// When decompressing, the returned location becomes whatever unzipFile returns instead of
		// the copied archive path.
		if (downloadInfo.toDecompressFile()) {
			fileLocation = Utils.unzipFile(downloadInfo.getFileDestination(), fileLocation);
		}
		
		return fileLocation;
	}

	private String copyTempFileToRequestedLocation(File tempDownloadedFile) throws IOException {
		File downloadDestination = getDestinationFile(tempDownloadedFile);
		
		try {
			_log.log(Level.DEBUG, "Copy from temp location: " + tempDownloadedFile.toString() + "to: " + downloadDestination.toString(), null);
			FileUtils.copyFile(tempDownloadedFile, downloadDestination);
		} catch (IOException e) {
			_log.log(Level.WARN, "Failed to copy file from temp location to " + tempDownloadedFile.toString() + e.getMessage(), e);
			throw e;
		} finally {
			Utils.deleteFileOrDirectory(tempDownloadedFile);
		}
		return downloadDestination.getAbsolutePath();
	}

	private File getDestinationFile(File tempDownloadedFile) {
		File downloadDestination = Utils.prepareDownloadDestination(downloadInfo.getFileDestination());
		// If the prepared destination is a directory, the downloaded name is appended to it;
		// otherwise the destination string is used as the target file path itself.
		if(downloadDestination.isDirectory()) {
			return new File(downloadInfo.getFileDestination(), tempDownloadedFile.getName());
		} else {
			return new File(downloadInfo.getFileDestination());
		}
	}

	private String getFileName(HttpResponse httpResponse) {
		try {
			// A missing header yields an empty array, so index 0 throws and the error is turned
			// into an IllegalArgumentException.
			return httpResponse.getHeaders(FILE_NAME)[0].getValue();
		} catch (Exception e) {
			throw new IllegalArgumentException("Not found file location at http response", e);
		}
	}
	
	@Override
	protected String handleFailureResponse(HttpResponse httpResponse) throws IOException {
		String msg = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		_log.log(Level.WARN, "Downloading file error " + msg, null);
		throw new RuntimeException("Could not download file : " + msg);
	}

	@Override
	protected String getContext() throws IllegalArgumentException {
		return "fileDownload";
	}

}
