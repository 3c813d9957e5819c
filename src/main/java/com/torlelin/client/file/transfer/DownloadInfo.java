/*
 * Describes one download: where to put the file locally, which remote path to request, and whether
 * DownloadFile should unzip the result afterward.
 */
package com.torlelin.client.file.transfer;

public class DownloadInfo {

	private String fileDestination;
	private String filePathOnRemoteMachine;
	private boolean decompressedFile;

	public DownloadInfo(String fileDestination, String filePathOnRemoteMachine) {
		this(fileDestination, filePathOnRemoteMachine, false);
	}

	/**
	 * The flag is boxed so callers can pass null, which means no decompression, the same as the
	 * two-argument constructor.
	 */
	public DownloadInfo(String fileDestination, String filePathOnRemoteMachine, Boolean decompressedFile) {
		this.fileDestination = fileDestination;
		this.filePathOnRemoteMachine = filePathOnRemoteMachine;
		if(decompressedFile == null) {
			this.decompressedFile = false;
		} else {
			this.decompressedFile = decompressedFile;
		}
	}

	public String getFileDestination() {
		return fileDestination;
	}

	public void setFileDestination(String fileDestination) {
		this.fileDestination = fileDestination;
	}

	public String getFilePathOnRemoteMachine() {
		return filePathOnRemoteMachine;
	}

	public void setFilePathOnRemoteMachine(String filePathOnRemoteMachine) {
		this.filePathOnRemoteMachine = filePathOnRemoteMachine;
	}

	/**
	 * DownloadFile reads this only after the file has been copied to its destination.
	 */
	public boolean toDecompressFile() {
		return decompressedFile;
	}

	public void setDecompressedFile(boolean decompressedFile) {
		this.decompressedFile = decompressedFile;
	}

}
