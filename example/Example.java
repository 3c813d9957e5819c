/*
 * Runs one pass through three client kinds against the server whose host and port come from
 * Configuration. An Appium session installs an empty temporary app file and writes a text report
 * into the reports folder. An Eridump client then asks to display an image that exists and one
 * that does not. Finally a grid client locks a device, installs and reports through the execution
 * client it returns, and releases that device.
 */
import com.torlelin.client.AppiumClient;
import com.torlelin.client.Client;
import com.torlelin.client.Configuration;
import com.torlelin.client.EridumpClient;
import com.torlelin.client.GridClient;

import java.io.File;

/**
 * Drives the device server at Configuration's host and port (the stand-in of stubs/ will do).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		// Made absolute because the report location is sent as a string to the server, which does
		// not share this working directory.
		String reports = new File(conf.getReportsDirectory()).getAbsolutePath();
		File app = File.createTempFile("example", ".apk");
		File image = File.createTempFile("dump", ".png");
		// Both temporary files are removed when the JVM exits, not when each client is released.
		app.deleteOnExit();
		image.deleteOnExit();

		// true gives this client a random session id of its own, so its commands and report stay
		// apart from other sessions.
		AppiumClient client = new AppiumClient(conf.getHost(), conf.getPort(), true);
		client.setDevice("");
		// A false status throws inside Client.execute, so a normal return always prints true.
		System.out.println("install: " + client.install(app.getAbsolutePath(), false, false));
		client.setReporter("txt", reports);
		System.out.println("report written to: " + client.generateReport());
		client.releaseClient();

		EridumpClient eridump = new EridumpClient(conf.getHost(), conf.getPort());
		System.out.println("display of an existing image: " + eridump.display("http://" + conf.getHost(), image.getAbsolutePath()));
		System.out.println("display of a missing image: " + eridump.display("http://" + conf.getHost(), "missing.png"));

		GridClient grid = new GridClient(conf.getHost(), conf.getPort(), false);
		// Throws an InternalException with OPERATION_FAILURE when the grid has no device matching
		// the query.
		Client execution = grid.lockDeviceForExecution("example", "");
		System.out.println("locked a device for execution; the uploads below name its session");
		System.out.println("grid install: " + execution.install(app.getAbsolutePath(), false, false));
		// This location differs from the Appium report's, so the two runs' reports do not land in
		// one folder.
		execution.setReporter("txt", reports + "/grid");
		System.out.println("grid report: " + execution.generateReport());
		System.out.println("grid report downloaded to: " + execution.getLastCommandResultMap().get("source"));
		execution.releaseClient();
		System.out.println("released the device");
	}
}
