/*
 * Sends one track event through SilentApi to a local StubServer and checks the fields the server
 * recorded for that request.
 */
package com.code.lockscreen.app;

import com.code.lockscreen.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SilentApiTest
{
    @Test
    public void eventReportPostsItsLocation() throws Exception
    {
        final StubServer server = TestUtils.startStubServer();
        try {
            // The request is sent asynchronously, so waitUntil polls until the server has recorded
            // one event. The finally block stops the server even when an assertion fails.
            new SilentApi().reqTrack_Event(false, "unlock", "1", 120, 31, "127.0.0.1", "中国", "江苏", "苏州", "高新区");
            TestUtils.waitUntil(() -> server.m_tracked.size() == 1);

            Map<String, String> event = server.m_tracked.get(0);
            assertEquals("/track/event.html", event.get("path"));
            assertEquals("unlock", event.get("key"));
            assertEquals("120", event.get("lon"));
            assertEquals("31", event.get("lat"));
            assertEquals("127.0.0.1", event.get("ip"));
            assertEquals("江苏", event.get("p"));
            assertEquals("高新区", event.get("county"));
        } finally {
            server.stop();
        }
    }
}
