package com.galvedor.server.run.prop;

import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.server.run.remote.ClientBuilder;
import com.galvedor.server.run.remote.RemoteBuilderEndPoint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The request of a remote build of the mobile runtime of an application, the property "build" that
 * the client sends: the builder settings of the application in "settings" (see
 * {@link RuntimeBuilderSettings}), and its asset files in "assets", a container per directory and a
 * byte array per file. The server tells the progress in "progressTask" and "progress" (per mille),
 * and sends the remote events 1 (the place in the queue "i", 0 when the build starts), 3 (a message
 * "s"), 4 (the URLs "url0", "url1", ... of the built files) and 5 (a line "s" of the build output).
 * The client cancels the build with the remote event 2.
 */
public class ServerRuntimeBuilderProps extends PropCnr {

	private ClientBuilder clientBuilder;

	public ServerRuntimeBuilderProps() {
	}

	public ServerRuntimeBuilderProps(Atom name) {
		super(name);
	}

	/**
	 * Queues the build of this request for the end point that received it.
	 *
	 * @return the builder of the request
	 */
	public ClientBuilder assign(RemoteBuilderEndPoint endPoint) {
		ILog.INFO(getClass(), "Remote runtime build requested by " + endPoint.getSessionInfo());
		clientBuilder = new ClientBuilder(this);
		return clientBuilder;
	}

	/**
	 * Writes the assets of the request into the directory "assets" of the build directory.
	 *
	 * @return the settings of the build
	 * @throws IOException if the request holds no settings or its assets cannot be written
	 */
	public RuntimeBuilderSettings createSettings(File buildDirectory) throws IOException {
		PropCnr settings = getProp("settings", PropCnr.class);
		if (settings == null)
			throw new IOException("The build request holds no settings");
		File assets = new File(buildDirectory, "assets");
		Utilities.deleteDirectoryRecursive(assets.toPath(), null);
		writeFiles(getProp("assets", PropCnr.class), assets);
		return new RuntimeBuilderSettings(settings, assets, buildDirectory);
	}

	private static void writeFiles(PropCnr files, File directory) throws IOException {
		Files.createDirectories(directory.toPath());
		if (files == null)
			return;
		for (GProp<?> file : files.getProps()) {
			String name = file.getPropName();
			// A name is that of one file in the directory, never a path.
			if (!new File(name).getName().equals(name) || name.equals("..") || name.equals("."))
				throw new IOException("Invalid name of an asset file: " + name);
			if (file instanceof PropCnr subdirectory)
				writeFiles(subdirectory, new File(directory, name));
			else if (file instanceof ByteArrayProp content && content.getByteArray() != null)
				Files.write(new File(directory, name).toPath(), content.getByteArray());
		}
	}

	@Override
	public void onRemoteEvent(RemoteEvent event) {
		ClientBuilder builder = clientBuilder;
		if (builder == null || !builder.processRemoteEvent(event))
			super.onRemoteEvent(event);
	}

	@Override
	protected void onPropDispose() {
		ClientBuilder builder = clientBuilder;
		if (builder != null)
			builder.dispose();
		super.onPropDispose();
	}
}
