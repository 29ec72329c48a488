package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import contentserver.ContentServer;

/**
 * Tests against the content server's stand-in, started for each test with the sample content.
 */
public abstract class WithServer {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected ContentServer server;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        Host.prepare();
        startServer(new File("stubs/server/content"));
    }

    @After
    public void stopServer() {
        try {
            server.stop();
        } catch (IllegalStateException alreadyStopped) {
            // The test stopped it itself.
        }
    }

    protected void startServer(File content) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new ContentServer(content, temp.newFolder());
        server.start(0);
        Host.useServer(server.getPort());
    }

    /** Taps sync on the prepare screen and returns the download screen it opens. */
    static DownloadActivity startSync() {
        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        prepare.findViewById(R.id.layoutSync).performClick();
        Intent download = shadowOf(prepare).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
    }

    /** A whole sync from the prepare screen, ending on the menu. */
    static void sync() {
        final DownloadActivity download = startSync();
        Host.idleUntil(() -> download.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }
}
