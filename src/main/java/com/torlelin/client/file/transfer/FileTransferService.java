/*
 * Static entry points that log each transfer and run one UploadFile or DownloadFile to completion,
 * returning the string from its success handler. Both upload variants share one private method,
 * and the folder variant differs only in asking the server to decompress.
 */
package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;

public class FileTransferService {

	private static ILogger logger = Utils.initDefaultLogger(Level.INFO);

	public static String uploadFolderToRemoteMachine(File filePathToTransfer, ConnectionInfo connectionInfo) {
		// Passing true makes UploadFile send the "decompress-file" header.
		return uploadFileToRemoteMachine(filePathToTransfer, true, connectionInfo);
	}
	
	public static String uploadFileToRemoteMachine(File filePathToTransfer, ConnectionInfo connectionInfo) {
		return uploadFileToRemoteMachine(filePathToTransfer, false, connectionInfo);
	}

	private static String uploadFileToRemoteMachine(File filePathToTransfer, boolean toDecompressFile, ConnectionInfo connectionInfo) {
		logger.log(Level.INFO, "Uploading file: " + filePathToTransfer.getAbsolutePath() + " to remote machine: " + connectionInfo.toString(), null);
		FileTransfer uploadFile = new UploadFile(filePathToTransfer, toDecompressFile, connectionInfo);
		// Errors reach the caller as an InternalException from executeRequest.
		return uploadFile.executeRequest();
	}

	public static String downloadFileFromRemoteMachine(DownloadInfo downloadInfo, ConnectionInfo connectionInfo) {
		// The remote path is passed through Utils.removeSessionID before it is logged.
		logger.log(Level.INFO, "Downloading file: " + Utils.removeSessionID(downloadInfo.getFilePathOnRemoteMachine(), connectionInfo.getSessionId()) + " to destination: " + downloadInfo.getFileDestination() + " from remote machine: " + connectionInfo.toString(), null);
		FileTransfer downloadFile = new DownloadFile(connectionInfo, downloadInfo);
		return downloadFile.executeRequest();
	}
}
