/*
 * Uploads one local file as a multipart POST to the "fileUpload" context, with the file name, a
 * timeout field and the file bytes as parts. A "decompress-file" header is added only when
 * requested. On a 200 response the body text is returned with the "uploaded file:" marker removed;
 * otherwise a RuntimeException carrying the body text is thrown.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.log.Level;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class UploadFile extends FileTransfer {

	private File fileToUpload;

	public UploadFile(File fileToUpload, boolean toDecompressedFile, ConnectionInfo connectionInfo) {
		super(connectionInfo);
		this.fileToUpload = fileToUpload;
		// A false flag sends no header at all, rather than the value "false".
		if (toDecompressedFile) {
			addAdditionalInfo("decompress-file", String.valueOf(toDecompressedFile));
		}
	}

	@Override
	public HttpUriRequest buildRequest(String uploadUrl) {
		HttpPost httpPostRequest = new HttpPost(uploadUrl);
		try {
			ContentType contentType = ContentType.create("multipart", Charset.forName("UTF-8"));
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			FileBody binFileBody = new FileBody(fileToUpload);

			multipartEntityBuilder.addPart("name", new StringBody(fileToUpload.getName(), contentType));
			// Sent as the text "2147483647".
			multipartEntityBuilder.addPart("timeout", new StringBody(String.valueOf(Integer.MAX_VALUE), contentType));
			multipartEntityBuilder.addPart("fileData", binFileBody);
			httpPostRequest.setEntity(multipartEntityBuilder.build());
			_log.log(Level.INFO, "Uploading file " + fileToUpload, null);
			
			return httpPostRequest;
		} catch (Exception e) {
			// Wrapped as unchecked because buildRequest declares no checked exceptions;
			// executeRequest then converts it to an InternalException.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException {
		return getResponseMessage(httpResponse.getEntity());
	}

	@Override
	protected String handleFailureResponse(HttpResponse httpResponse) throws IOException, IllegalArgumentException {
		String errorMessage = "Could not upload file.";
		// Without a body, the message is just "Could not upload file."
		if (httpResponse.getEntity() != null) {
			errorMessage +=  " " + getResponseMessage(httpResponse.getEntity());
		}
		_log.log(Level.WARN, errorMessage, null);
		throw new RuntimeException(errorMessage);
	}	
	
	@Override
	protected String getContext() throws IllegalArgumentException {
		return "fileUpload";
	}

	private String getResponseMessage(HttpEntity resEntity) throws IOException {
		String resEntityMessage = EntityUtils.toString(resEntity, "UTF-8");
		// replace removes every occurrence, so "uploaded file:/tmp/a.txt" becomes "/tmp/a.txt".
		return resEntityMessage.replace("uploaded file:", "");
	}

}
