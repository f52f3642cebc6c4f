package com.zallavio.wordsinapic.norway.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallavio.qiiwidb.ZallavioInstallation;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Job 1, the start: what WordsInAPic.onCreate does on the first and on a later start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void startAppliesStoredLanguageKeepsInstallTimeAndRegistersInstallation()
			throws Exception {
		WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
		SharedPreferences settings = app.getSharedPreferences(
				"WordsInAPicSettingsFile", Context.MODE_PRIVATE);

		// Robolectric's start was the first one: the resources' language is stored, the
		// install time is written and the installation is sent to the server.
		assertEquals("da", settings.getString("SELECTED_LANGUAGE", ""));
		long installTime = app.getInstallTime();
		// -1 means no install time was written.
		assertNotEquals(-1, installTime);
		// The installation is sent in the background, so the request is waited for.
		assertTrue(waitForRequest("api.puzzle-host.example /save-install.php"));
		// The installation id and the device id are two SHA-1 digests each, in full hex.
		assertTrue(ZallavioInstallation.getCurrentInstallation().getInstallationId().matches("[0-9a-f]{80}"));
		// 80 hex digits are two SHA-1 digests of 40 each.
		assertTrue(app.getMyDeviceId(app).matches("[0-9a-f]{80}"));

		// A later start with another stored language makes it the default locale and keeps the
		// install time of the first start.
		settings.edit().putString("SELECTED_LANGUAGE", "nb").commit();
		// An earlier time, so writing a new install time on the next start would show.
		settings.edit().putLong("install_time", installTime - 100).commit();
		// Calling onCreate again stands for a later start.
		app.onCreate();
		assertEquals("nb", Locale.getDefault().getLanguage());
		assertEquals("nb", app.getResources().getConfiguration().locale.getLanguage());
		assertEquals(installTime - 100, app.getInstallTime());
	}

	private static boolean waitForRequest(String prefix) throws InterruptedException {
		// 100 rounds of 100 ms bound the wait at 10 s. Requests are logged as "host path".
		for (int i = 0; i < 100; i++) {
			for (String request : StubServer.requests()) {
				if (request.startsWith(prefix)) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
