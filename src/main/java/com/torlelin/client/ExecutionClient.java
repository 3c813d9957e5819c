/*
 * Client used for a session on a remote grid machine, where local files have to be moved across
 * the network. Methods that take a local path first upload the file or compressed folder through
 * FileTransferService and record a local-to-remote mapping. Only after that do they call the base
 * implementation. Every command result passes through execute, which downloads a file whenever the
 * result flags one. Device selection calls are refused with an exception, while video recording
 * calls only return a notice. Report generation stores the test id from the report URL in system
 * properties, and releaseClient also hands the device back to the owning GridClient.
 */
package com.torlelin.client;

import com.torlelin.client.file.transfer.ConnectionInfo;
import com.torlelin.client.file.transfer.DownloadInfo;
import com.torlelin.client.file.transfer.FileTransferService;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class ExecutionClient extends Client {

    private ILogger logger;
    private GridClient gridClient;
    private String sessionId;
    /**
     * Built once in the constructor and shared by every upload and download of this session.
     */
    private ConnectionInfo connectionInfo;

    /**
     * sessionId must not be null because replaceAll is called on it. In the transfer connection
     * info its colons become underscores, so "abc:1" becomes "abc_1".
     */
    ExecutionClient(GridClient gridClient, String ehmHostOrIp, int ehmPort, boolean secured, String sessionId, String urlPathPrefix) {
        super(ehmHostOrIp, ehmPort, secured, sessionId, urlPathPrefix);
        this.gridClient = gridClient;
        this.sessionId = sessionId;
        this.connectionInfo = new ConnectionInfo(ehmHostOrIp, sessionId.replaceAll(":", "_"), ehmPort, urlPathPrefix, secured);
        this.logger = Utils.initDefaultLogger(Level.INFO);
    }

    /**
     * Devices are assigned by the grid, so this and the next three methods log and then throw
     * InternalException with INTERNAL_ERROR.
     */
    @Override
    public void setDevice(String query) {
        handleNotAuthorizedMethodExecutionException("setDevice");
    }

    @Override
    public String waitForDevice(String query, int timeout) {
        return handleNotAuthorizedMethodExecutionException("waitForDevice");
    }

    @Override
    public String addDevice(String serialNumber, String deviceName) {
        return handleNotAuthorizedMethodExecutionException("addDevice");
    }

    @Override
    public String getDevicesInformation() {
        return handleNotAuthorizedMethodExecutionException("getDevicesInformation");
    }

    /**
     * Unlike device selection, video recording does not throw. Starting only logs, and stopping
     * returns the notice text instead of a recording result.
     */
    @Override
    public void startVideoRecord() {
        handleNotAuthorizedMethodExecutionWarning("startVideoRecord");
    }

    @Override
    public String stopVideoRecord() {
        return handleNotAuthorizedMethodExecutionWarning("stopVideoRecord");
    }

    /**
     * The location is first resolved through Utils.createTestReportDirectory. The resolved path is
     * the one passed to the base method and also the one returned to the caller.
     */
    @Override
    public String setReporter(String format, String location) {
        String resolvedLocation = Utils.createTestReportDirectory(location);
        super.setReporter(format, resolvedLocation);
        return resolvedLocation;
    }

    @Override
    public String setReporter(String format, String location, String testName) {
        String resolvedLocation = Utils.createTestReportDirectory(location);
        super.setReporter(format, resolvedLocation, testName);
        return resolvedLocation;
    }

    /**
     * The folder is compressed with the project base directory filter and uploaded, and its
     * mapping is recorded, before the base method receives the local path. An upload failure that
     * is not an InternalException is only logged, so the base call still runs.
     */
    @Override
    public void setProjectBaseDirectory(String basedir) {
        uploadFolderToRemoteMachine(basedir, Utils.getProjectBaseDirectoryFileFilter());
        super.setProjectBaseDirectory(basedir);
    }

    @Override
    public boolean install(String applicationPath, boolean instrument, boolean keepData) {
        uploadFileToRemoteMachine(applicationPath);
        return super.install(applicationPath, instrument, keepData);
    }

    /**
     * The keystore is uploaded before the application. Either file, when it is a file path that
     * does not exist, stops the call with USER_INPUT_ERROR before the install request is sent.
     */
    @Override
    public boolean installWithCustomKeystore(String applicationPath, boolean instrument, boolean keepData,
                                             String keystoreFilePath, String keystorePassword, String keyAlias, String keyPassword) {
        uploadFileToRemoteMachine(keystoreFilePath);
        uploadFileToRemoteMachine(applicationPath);
        return super.installWithCustomKeystore(applicationPath, instrument, keepData, keystoreFilePath,
                keystorePassword, keyAlias, keyPassword);
    }

    @Override
    public void startAudioPlay(String name) {
        uploadFileToRemoteMachine(name);
        super.startAudioPlay(name);
    }

    @Override
    public void simulateCapture(String image) {
        uploadFileToRemoteMachine(image);
        super.simulateCapture(image);
    }

    /**
     * Each overload sends generateReport with its arguments and records a test id from the
     * returned text before returning it.
     */
    @Override
    public String generateReport() {
        Map<String, Object> res = execute("generateReport");
        String text = (String) res.get("text");
        setTestId(text);
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient) {
        Map<String, Object> res = execute("generateReport", releaseClient);
        String text = (String) res.get("text");
        setTestId(text);
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient, String propFilePath) {
        Map<String, Object> res = execute("generateReport", releaseClient, propFilePath);
        String text = (String) res.get("text");
        setTestId(text);
        return text;
    }

    /**
     * The base release runs first, and only then is the grid asked to free the device held by this
     * client. A null grid client is only logged.
     */
    @Override
    public void releaseClient() {
        super.releaseClient();
        if (gridClient != null) {
            logger.log(Level.DEBUG, "The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        } else {
            logger.log(Level.DEBUG, "The method releaseClient failed to releaseDeviceFromExecution, gridClient is null", null);
        }
    }

    /**
     * Nothing is sent as a command. The local target comes from
     * Utils.getDestinationDirectory(source, destination), and the file is fetched directly through
     * the transfer service.
     */
    @Override
    public void getRemoteFile(String source, int timeout, String destination) throws Exception {
        String resolvedDestination = Utils.getDestinationDirectory(source, destination);
        downloadFileFromRemoteMachine(new DownloadInfo(resolvedDestination, source));
    }

    /**
     * When a result carries download-file = true, the file is fetched and the returned path
     * replaces "source" in the result. An InternalException caused by XmlRpcException is rethrown
     * as a "Connectivity Exception" with INTERNAL_ERROR, and any other one is rethrown unchanged.
     */
    @Override
    protected Map<String, Object> execute(String methodName, Object... parms) {
        try {
            Map<String, Object> mapResult = super.execute(methodName, parms);
            if (toDownloadFile(mapResult)) {
                String downloadDestination = downloadFileFromRemoteMachine();
                // A null path leaves the result map as the base call returned it.
                if (downloadDestination != null) {
                    mapResult.put("source", downloadDestination);
                }
            }
            return mapResult;
        } catch (InternalException e) {
            if (e.getCause() != null && e.getCause() instanceof XmlRpcException) {
                throw new InternalException(e.getCause(), "Connectivity Exception", InternalException.INTERNAL_ERROR);
            } else
                throw e;
        }
    }

    private void setTestId(String text) {
        if (text == null) {
            return;
        }

        // The scheme check ignores case. Text that is not an http or https URL leaves the
        // properties untouched.
        if (text.toLowerCase().startsWith("http://")
                || text.toLowerCase().startsWith("https://")) {

            int index = text.lastIndexOf('/');
            if (index >= 0) {
                String testId = text.substring(index + 1);
                System.setProperty("test.id." + Thread.currentThread().getId(), testId);
                if (System.getProperty("manager.url") == null) {
                    System.setProperty("manager.url", text.split("\\/\\#")[0]);
                }
            }
        }
    }

    private boolean toDownloadFile(Map<String, Object> mapResult) {
        // Comparing with equals(true) boxes to Boolean.TRUE, so only a Boolean true triggers a
        // download, and a String "true" does not.
        return mapResult != null && mapResult.get("download-file") != null && mapResult.get("download-file").equals(true);
    }

    /**
     * If the download parameters of the last command are complete - download the file from the Remote Machine
     *
     * @return String result of the download, or the file location on the remote machine if the parameters are incomplete
     */
    private String downloadFileFromRemoteMachine() {
        // Download parameters come from getLastCommandResultMap(). decompress may be null when the
        // key is absent.
        Map<String, Object> map = getLastCommandResultMap();
        String clientFile = (String) map.get("client-file");
        String remoteMachineFile = (String) map.get("remote-file");
        Boolean decompress = (Boolean) map.get("decompress-file");
        // If either path is null or empty, nothing is transferred and the remote path, possibly
        // null, is returned.
        if (checkDownloadParameters(clientFile, remoteMachineFile)) {
            return downloadFileFromRemoteMachine(new DownloadInfo(clientFile, remoteMachineFile, decompress));
        }
        return remoteMachineFile;
    }

    private boolean checkDownloadParameters(String clientFile, String remoteMachineFile) {
        if (remoteMachineFile == null || remoteMachineFile.isEmpty()) {
            logger.log(Level.DEBUG, "Error: No remote machine file destination found at download request", null);
            return false;
        }
        if (clientFile == null || clientFile.isEmpty()) {
            logger.log(Level.DEBUG, "There is no download destination specified, file location on remote machine: " +
                    remoteMachineFile + ", you can download the file via 'getRemoteFile' method", null);
            return false;
        }
        return true;
    }

    /**
     * @param downloadInfo Download info
     * @return String file location on the remote machine if download destination not specified, otherwise the result of the transfer
     */
    private String downloadFileFromRemoteMachine(DownloadInfo downloadInfo) {
        // If user haven't specified the download destination - return the remote file location to the user.
        if (downloadInfo.getFileDestination().isEmpty()) {
            logger.log(Level.DEBUG, "File download destination not specified, you can download the file through " +
                    "'getRemoteFile' method, file location on remote machine: " +
                    downloadInfo.getFilePathOnRemoteMachine(), null);
            return downloadInfo.getFilePathOnRemoteMachine();
        }
        // A destination was given, so the result is whatever the transfer service returns.
        return FileTransferService.downloadFileFromRemoteMachine(downloadInfo, connectionInfo);
    }

    /**
     * The temporary archive is deleted in finally whether or not the upload succeeds. An
     * InternalException is logged and rethrown, and any other exception is only logged so the
     * caller continues.
     */
    private void uploadFolderToRemoteMachine(String absoluteFolderPath, FileFilter fileFilter) {
        File compressedFileToUpload = null;
        try {
            compressedFileToUpload = Utils.compressFolder(absoluteFolderPath, fileFilter);
            String relativePathOnRemoteMachine =
                    FileTransferService.uploadFolderToRemoteMachine(compressedFileToUpload, connectionInfo);
            setRemoteFileMapping(absoluteFolderPath, relativePathOnRemoteMachine);
        } catch (InternalException e) {
            logger.log(Level.WARN, "Failed to upload folder: " + absoluteFolderPath + "; " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARN, "Failed to upload folder: " + absoluteFolderPath + "; " + e.getMessage(), e);
        } finally {
            Utils.deleteFileOrDirectory(compressedFileToUpload);
        }
    }

    private void uploadFileToRemoteMachine(String localApplicationPath) {
        // A value that Utils.isFilePath rejects is not uploaded, and the base call receives it
        // exactly as given.
        if (!Utils.isFilePath(localApplicationPath)) return;
        File fileToUpload = new File(localApplicationPath);
        if (fileToUpload.exists()) {
            String relativeApplicationPathOnRemoteMachine = FileTransferService.uploadFileToRemoteMachine(fileToUpload, connectionInfo);
            setRemoteFileMapping(localApplicationPath, relativeApplicationPathOnRemoteMachine);
        } else {
            handleFileNotExistError(localApplicationPath);
        }
    }

    private void handleFileNotExistError(String localApplicationPath) {
        String errorMessage = "File: " + localApplicationPath + " not exists.";
        logger.log(Level.WARN, errorMessage, null);
        // USER_INPUT_ERROR separates a bad local path from the INTERNAL_ERROR used for refused
        // methods.
        throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
    }

    /**
     * Declared as returning String so callers can write "return handle...(...)", but it always
     * throws.
     */
    private String handleNotAuthorizedMethodExecutionException(String methodName) {
        String errorMessage = String.format("The method %s could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
    }

    private String handleNotAuthorizedMethodExecutionWarning(String methodName) {
        String errorMessage = String.format("The method %s currently could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        return errorMessage;
    }

    /**
     * Returns the session id as given to the constructor, keeping its colons, unlike the id held
     * in connectionInfo.
     */
    String getSessionId() {
        return sessionId;
    }
}
