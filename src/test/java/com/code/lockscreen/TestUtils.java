package com.code.lockscreen;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;

/**
 * Shared by the tests: the stand-in server on a loopback port, and waiting for background work.
 */
public class TestUtils
{
    public static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free loopback port and points "server_url" at it. */
    public static StubServer startStubServer() throws IOException
    {
        StubServer server = new StubServer(new File("stubs/server"), 0);
        setServerUrl(server.getBaseUrl());
        return server;
    }

    public static void setServerUrl(String url)
    {
        app().getSharedPreferences("setting", 0).edit().putString("server_url", url).commit();
    }

    public static DataSource soundDataSource(int raw)
    {
        return DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + raw);
    }

    /** Lets MediaPlayer.create load the lock and unlock sounds, as a device's media player would. */
    public static void addSoundMediaInfo()
    {
        for (int raw : new int[] { R.raw.lock3, R.raw.unlock3 }) {
            ShadowMediaPlayer.addMediaInfo(soundDataSource(raw), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
    }

    /** Runs the main looper, 16 ms of clock a step, until the condition holds (600 steps, some 10 s). */
    public static void waitUntil(BooleanSupplier cond)
    {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }
}
