/*
 * Exercises the clients over real HTTP against a single StandInServer that offers one device,
 * "pixel-7". The server is shared by all tests of the class. Files live in a TemporaryFolder that
 * is new for each test. Failures are checked through the error codes of InternalException.
 */
package com.torlelin.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torlelin.stub.StandInServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientTest {

	private static StandInServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS choose a free port, which getPort reads back.
		server = new StandInServer(0, "pixel-7");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void appiumClientInstallsAndWritesReport() throws Exception {
		AppiumClient client = new AppiumClient("127.0.0.1", server.getPort(), true);
		client.setDevice("@name='pixel-7'");
		assertTrue(client.install(folder.newFile("app.apk").getAbsolutePath(), false, false));
		File reports = folder.newFolder("reports");
		client.setReporter("txt", reports.getAbsolutePath());
		assertEquals(reports.getAbsolutePath(), client.generateReport());
		String report = FileUtils.readFileToString(reports.listFiles()[0], StandardCharsets.UTF_8);
		// The report records the caller's User-Agent, so this checks that AppiumClient names
		// itself "JavaAppium/8.4".
		assertTrue(report, report.contains("JavaAppium/8.4"));
		client.releaseClient();
	}

	@Test
	public void failuresThrowWithTheirCodes() throws Exception {
		AppiumClient client = new AppiumClient("127.0.0.1", server.getPort(), true);
		// No device named "iphone" exists, so the server answers status false.
		assertEquals(InternalException.OPERATION_FAILURE, errorCode(() -> client.setDevice("@name='iphone'")));

		int closedPort;
		// The socket is closed at once, leaving a port with nothing listening. The call then fails
		// in transport: INTERNAL_ERROR wrapping an XmlRpcException.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Client unreachable = new Client("127.0.0.1", closedPort, true);
		InternalException failed = assertThrows(InternalException.class, () -> unreachable.setDevice(""));
		assertEquals(InternalException.INTERNAL_ERROR, failed.getErrorCode());
		assertTrue(failed.getCause() instanceof XmlRpcException);
	}

	@Test
	public void eridumpDisplaysExistingImageOnly() throws Exception {
		EridumpClient client = new EridumpClient("127.0.0.1", server.getPort());
		assertTrue(client.display("http://127.0.0.1", folder.newFile("dump.png").getAbsolutePath()));
		// A missing image is expected to give false rather than throw.
		assertFalse(client.display("http://127.0.0.1", new File(folder.getRoot(), "missing.png").getAbsolutePath()));
	}

	private static int errorCode(Runnable command) {
		return assertThrows(InternalException.class, command::run).getErrorCode();
	}

	@Test
	public void executionSessionUploadsDownloadsAndReleases() throws Exception {
		GridClient grid = new GridClient("127.0.0.1", server.getPort(), false);
		// The first lock of this server's life; the test expects its uploads under the storage
		// folder "exec_1".
		Client client = grid.lockDeviceForExecution("grid test", "");
		File remoteSession = new File(server.getStorage(), "exec_1");

		File app = folder.newFile("app.apk");
		FileUtils.write(app, "apk", StandardCharsets.UTF_8);
		assertTrue(client.install(app.getAbsolutePath(), false, false));
		// Installing a local file is expected to upload it into the session's folder on the
		// server.
		assertTrue(new File(remoteSession, "app.apk").isFile());
		String missing = new File(folder.getRoot(), "missing.apk").getAbsolutePath();
		// A local path that does not exist is expected to fail as bad user input.
		assertEquals(InternalException.USER_INPUT_ERROR, errorCode(() -> client.install(missing, false, false)));
		// Not a path: sent as it is, and the server has no such application.
		assertEquals(InternalException.OPERATION_FAILURE, errorCode(() -> client.install("cloud:com.app", false, false)));

		// The execution client is expected to refuse setDevice outright, while stopVideoRecord
		// answers with a message instead of throwing.
		assertEquals(InternalException.INTERNAL_ERROR, errorCode(() -> client.setDevice("")));
		client.startVideoRecord();
		assertTrue(client.stopVideoRecord().contains("could not be called from Grid Execution Client"));

		File project = folder.newFolder("project");
		FileUtils.write(new File(project, "data.txt"), "data", StandardCharsets.UTF_8);
		FileUtils.write(new File(project, ".hidden"), "hidden", StandardCharsets.UTF_8);
		// The folder is expected to arrive unpacked on the server, with the entry whose name
		// starts with "." left out.
		client.setProjectBaseDirectory(project.getAbsolutePath());
		assertTrue(new File(remoteSession, "project/data.txt").isFile());
		assertFalse(new File(remoteSession, "project/.hidden").exists());

		File reports = new File(folder.getRoot(), "reports");
		assertEquals(reports.getAbsolutePath(), client.setReporter("txt", reports.getPath()));
		String url = client.generateReport();
		// Generating a grid report is expected to set these system properties: the test id from
		// the last URL segment, keyed by thread id, and the manager URL.
		assertEquals(url.substring(url.lastIndexOf('/') + 1), System.getProperty("test.id." + Thread.currentThread().getId()));
		assertEquals("http://127.0.0.1:" + server.getPort(), System.getProperty("manager.url"));
		File[] downloaded = reports.listFiles();
		assertEquals(1, downloaded.length);
		// Exactly one unzipped report is expected, written under the execution client's own
		// "Java/8.4" agent.
		assertTrue(FileUtils.readFileToString(downloaded[0], StandardCharsets.UTF_8).contains("Java/8.4"));

		File copy = new File(folder.getRoot(), "copy/app.apk");
		client.getRemoteFile("exec_1/app.apk", 1000, copy.getPath());
		assertArrayEquals(FileUtils.readFileToByteArray(app), FileUtils.readFileToByteArray(copy));
		String underAFile = new File(app, "copy.apk").getPath();
		// A destination beneath a regular file cannot be created, so the copy is expected to fail
		// with OPERATION_FAILURE.
		assertEquals(InternalException.OPERATION_FAILURE, assertThrows(InternalException.class,
				() -> client.getRemoteFile("exec_1/app.apk", 1000, underAFile)).getErrorCode());

		client.releaseClient();
		Client second = grid.lockDeviceForExecution("second", "");
		// With its only device held by "second", a third lock is expected to fail.
		assertEquals(InternalException.OPERATION_FAILURE, errorCode(() -> grid.lockDeviceForExecution("third", "")));
		second.releaseClient();
	}
}
