/*
 * Helpers shared by the tests: reaching the Robolectric application, pointing the "server_url"
 * setting at a StubServer, registering the lock sounds with ShadowMediaPlayer, and waiting on the
 * main looper for work done on other threads. Two shadows make Robolectric act more like a device:
 * a camera that refuses a second open while held, and keyguard locks tracked in a static set. Both
 * keep static state that their @Resetter methods clear between tests.
 */
package com.code.lockscreen;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
        // The stub files are read from "stubs/server", relative to the working directory the tests
        // run in.
        StubServer server = new StubServer(new File("stubs/server"), 0);
        setServerUrl(server.getBaseUrl());
        return server;
    }

    public static void setServerUrl(String url)
    {
        // commit writes synchronously, so code that reads the setting right after this call sees
        // the new URL.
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
            // Each sound is registered as lasting 5000 ms with no preparation delay; without an
            // entry the shadow media player has no info for that source.
            ShadowMediaPlayer.addMediaInfo(soundDataSource(raw), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
    }

    /** The camera as a device has it: one holder at a time, so an open while it is held fails. */
    @Implements(Camera.class)
    public static class OneHolderCamera extends ShadowCamera
    {
        /**
         * Static, so every open in the test sees the camera opened last, whichever object opened
         * it.
         */
        static Camera s_lastOpened;

        @Implementation
        protected static Camera open()
        {
            // A camera counts as held until it is released; an open after the release succeeds and
            // replaces s_lastOpened.
            if (s_lastOpened != null && !shadowOf(s_lastOpened).isReleased()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            s_lastOpened = ShadowCamera.open();
            return s_lastOpened;
        }

        @Resetter
        public static void reset()
        {
            s_lastOpened = null;
        }
    }

    /** Keyguard locks as a device has them: the system lock stays off while any lock disables it. */
    @Implements(KeyguardManager.KeyguardLock.class)
    public static class PerLockKeyguard extends ShadowKeyguardManager.ShadowKeyguardLock
    {
        /**
         * A set, so a lock that disables twice is counted once and one reenable removes it; the
         * system lock is off while the set is not empty.
         */
        public static Set<KeyguardManager.KeyguardLock> s_disabling = new HashSet<KeyguardManager.KeyguardLock>();

        @RealObject
        KeyguardManager.KeyguardLock m_real;

        @Implementation
        protected void disableKeyguard()
        {
            super.disableKeyguard();
            // m_real is the lock object this shadow stands behind, so entries are kept per lock
            // instance.
            s_disabling.add(m_real);
        }

        @Implementation
        protected void reenableKeyguard()
        {
            super.reenableKeyguard();
            s_disabling.remove(m_real);
        }

        @Resetter
        public static void resetLocks()
        {
            s_disabling.clear();
        }
    }

    /** Runs the main looper, 16 ms of clock a step, until the condition holds (600 steps, some 10 s). */
    public static void waitUntil(BooleanSupplier cond)
    {
        for (int i = 0; i < 600; i++) {
            // The clock advance runs tasks posted to the looper, while the 15 ms real sleep gives
            // background threads time to move on; the condition is checked after each advance.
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
        // After 600 steps, about 9.6 s of looper clock and 9 s of real sleep, the test fails
        // instead of hanging.
        fail("condition not met in time");
    }
}
