package com.zallavio.wordsinapic.norway.dataaccess;

import static com.zallavio.wordsinapic.norway.Player.await;
import static com.zallavio.wordsinapic.norway.Player.offline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Job 5: levels come from the levels server (stubs/data/server.json has levels 1 to 4 for "da"). */
@RunWith(RobolectricTestRunner.class)
public class LevelDownloaderTest {
	private WordsInAPic app;
	/** levelDownloaded and levelDownloadCompleted calls. */
	private final int[] events = new int[2];
	private final LevelDownloader.LevelDownloaderCompleteListener listener = new LevelDownloader.LevelDownloaderCompleteListener() {
		public void levelDownloaded() { events[0]++; }
		public void levelDownloadCompleted() { events[1]++; }
	};

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.reset();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	@Test
	public void recordsTheLevelAndPreloadsTheNextOnes() throws Exception {
		// The constructor alone starts the download; no other call is needed.
		new LevelDownloader(app, listener, 1);
		await(() -> events[1] == 1);
		assertEquals(1, events[0]);
		assertEquals("SOL", app.getDownloadedLevel(1).getString("word1"));
		assertEquals("STRAND", app.getDownloadedLevel(1).getString("word3"));
		// The picture is cached as level_<n>.jpg in the cache directory.
		assertTrue(new File(app.getCacheDir(), "level_1.jpg").length() > 0);

		// The next levels are preloaded up to the server's last one. (The server's request log is
		// not counted here: downloads that earlier tests started may still be running.)
		await(() -> app.getMaxLevel("da") == 4 && new File(app.getCacheDir(), "level_4.jpg").length() > 0);
		assertEquals(4, app.getLastSyncLevel("da"));
		assertEquals("HJUL", app.getDownloadedLevel(4).getString("word3"));
		// the preloads report to no one: the caller heard of its own level once
		assertEquals(1, events[0]);
		assertEquals(1, events[1]);
	}

	@Test
	public void aFailedRequestOnlyReportsCompletion() throws Exception {
		offline(() -> {
			new LevelDownloader(app, listener, 1);
			await(() -> events[1] == 1);
		});
		assertEquals(0, events[0]);
		// A level that was never downloaded comes back as an empty object.
		assertEquals(0, app.getDownloadedLevel(1).length());
	}

	/** A level picture and a friend's picture whose connection drops while they are read. */
	@Test
	public void aDownloadCutOffMidwayLeavesNoCachedImage() throws Exception {
		// Port 0 picks a free port. The server listens on loopback only.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			String address = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
			Thread serving = new Thread(() -> serve(server, address));
			// Daemon, so a thread blocked in accept cannot keep the JVM alive. Closing the socket
			// at the end of the try also ends it through the IOException in serve.
			serving.setDaemon(true);
			serving.start();

			// A Boolean rather than a boolean: it stays null until the listener runs, so the await
			// can tell "not done" from a false result.
			Boolean[] downloaded = new Boolean[1];
			DownloadLevelTask level = new DownloadLevelTask(app.getCacheDir(), address + "/level_9.png", 9);
			level.setCompleteListener((result, number) -> downloaded[0] = result);
			level.execute();
			// The friend's picture first asks /picture for JSON, then fetches face.png, which gets
			// the cut-off reply.
			DownloadFacebookImageTask friend = new DownloadFacebookImageTask(new ImageView(app), app.getCacheDir());
			friend.execute(address + "/picture");
			await(() -> downloaded[0] != null && friend.getStatus() == AsyncTask.Status.FINISHED);
		}
		assertFalse(new File(app.getCacheDir(), "level_9.jpg").exists());
		assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("cached_image_")).length);
	}

	/**
	 * Answers /picture with the picture's JSON as the Graph does, and any other path with the
	 * first part of a chunked image, after which the connection drops.
	 */
	private static void serve(ServerSocket server, String address) {
		while (true) {
			try (Socket socket = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// In a request line such as "GET /picture HTTP/1.1", the second token is the path.
				String path = request.readLine().split(" ")[1];
				// Skips the headers up to the blank line that ends them.
				while (!request.readLine().isEmpty()) {
				}
				OutputStream out = socket.getOutputStream();
				if (path.equals("/picture")) {
					byte[] json = ("{\"data\":{\"is_silhouette\":false,\"url\":\"" + address + "/face.png\"}}").getBytes(StandardCharsets.UTF_8);
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + json.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(json);
				} else {
					// The chunk size is hex, so "400" announces 1024 bytes. Only 100 bytes follow
					// before the socket closes, which cuts the body off midway.
					out.write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes(StandardCharsets.UTF_8));
					out.write(new byte[100]);
				}
				out.flush();
			} catch (IOException e) {
				// This includes accept failing once the test has closed the server socket, which
				// ends the thread.
				return;
			}
		}
	}

	@Test
	public void pastTheLastLevelOnlyReportsCompletion() throws Exception {
		// Level 5 is past the last seeded level (4), so nothing is stored and the max level stays
		// 0.
		new LevelDownloader(app, listener, 5);
		await(() -> events[1] == 1);
		assertEquals(0, events[0]);
		assertEquals(0, app.getMaxLevel("da"));
		assertEquals(0, app.getDownloadedLevel(5).length());
	}
}
