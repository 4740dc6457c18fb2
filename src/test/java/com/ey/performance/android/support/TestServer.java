package com.ey.performance.android.support;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import fulfilment.FulfilmentServer;

/** The fulfilment stand-in on the port the app's settings name, serving a temp copy of stubs/fulfilment-content. */
public final class TestServer {
	public final File content;
	public final FulfilmentServer server;

	private TestServer(File content, FulfilmentServer server) {
		this.content = content;
		this.server = server;
	}

	/** Copies the sample content and starts the server on 8089, waiting up to a minute while another run holds it. */
	public static TestServer start() throws Exception {
		Path dst = Files.createTempDirectory("content");
		copy(new File("stubs/fulfilment-content").toPath(), dst);
		for (int i = 0;; i++) {
			try {
				FulfilmentServer server = new FulfilmentServer(dst.toFile(), 8089);
				server.start();
				return new TestServer(dst.toFile(), server);
			} catch (BindException e) {
				if (i == 120) throw e;
				Thread.sleep(500);
			}
		}
	}

	/** Copies the folder src into dst (which may exist). */
	public static void copy(Path src, Path dst) throws IOException {
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public void stop() {
		server.stop();
	}
}
