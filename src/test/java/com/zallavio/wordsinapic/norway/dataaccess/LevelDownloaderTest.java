package com.zallavio.wordsinapic.norway.dataaccess;

import static com.zallavio.wordsinapic.norway.Player.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.io.File;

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
		new LevelDownloader(app, listener, 1);
		await(() -> events[1] == 1);
		assertEquals(1, events[0]);
		assertEquals("SOL", app.getDownloadedLevel(1).getString("word1"));
		assertEquals("STRAND", app.getDownloadedLevel(1).getString("word3"));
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
	public void pastTheLastLevelOnlyReportsCompletion() throws Exception {
		new LevelDownloader(app, listener, 5);
		await(() -> events[1] == 1);
		assertEquals(0, events[0]);
		assertEquals(0, app.getMaxLevel("da"));
		assertEquals(0, app.getDownloadedLevel(5).length());
	}
}
