package com.torlelin.client;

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
		assertTrue(report, report.contains("JavaAppium/8.4"));
		client.releaseClient();
	}

	@Test
	public void failuresThrowWithTheirCodes() throws Exception {
		AppiumClient client = new AppiumClient("127.0.0.1", server.getPort(), true);
		InternalException refused = assertThrows(InternalException.class, () -> client.setDevice("@name='iphone'"));
		assertEquals(InternalException.OPERATION_FAILURE, refused.getErrorCode());

		int closedPort;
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
		assertFalse(client.display("http://127.0.0.1", new File(folder.getRoot(), "missing.png").getAbsolutePath()));
	}
}
