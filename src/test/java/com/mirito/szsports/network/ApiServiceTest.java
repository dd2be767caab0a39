/*
 * Calls the Retrofit service synchronously against the shared SportsServer and checks both sides
 * of the call: the form fields and headers the server got, and how the reply maps onto
 * CommonResult and MarathonSingleRecord. The server keeps every request since it started, so the
 * test reads the last one to the path. A finish with an unknown token must come back unsuccessful
 * with the server's own message.
 */
package com.mirito.szsports.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirito.szsports.AppTest;
import com.mirito.szsports.bean.CommonResult;
import com.mirito.szsports.bean.MarathonSingleRecord;
import com.mirito.szsports.server.SportsServer;

import org.junit.Test;

import java.util.List;

public class ApiServiceTest extends AppTest {

    @Test
    public void startRunPostsItsFieldsWithTheCommonHeadersAndReadsTheRecord() throws Exception {
        // execute() runs the call on the test thread, so no looper idling is needed.
        CommonResult<MarathonSingleRecord> result = RetrofitClient.getService()
                .startRun("u1", "1", 0, 31.25, 120.5).execute().body();

        List<SportsServer.Request> startRuns = server.requests("api/v1/marathons/start_run");
        // Other tests in the sandbox may already have called this path, so the newest request is
        // the one from this call.
        SportsServer.Request request = startRuns.get(startRuns.size() - 1);
        assertEquals("POST", request.method);
        assertEquals("u1", request.fields.get("user_id"));
        assertEquals("1", request.fields.get("marathon_item_id"));
        // Numbers arrive as form strings: the int 0 as "0", and the doubles 31.25 and 120.5 in
        // their shortest decimal form.
        assertEquals("0", request.fields.get("offset"));
        assertEquals("31.25", request.fields.get("lat"));
        assertEquals("120.5", request.fields.get("lon"));
        // startRun is never given these headers, so the client adds them to the call.
        assertEquals("Android", request.headers.get("device"));
        assertEquals("15", request.headers.get("agent_version"));

        assertTrue(result.isSuccessful());
        MarathonSingleRecord record = result.getInfo();
        assertFalse(record.getToken().isEmpty());
        assertEquals(0.7f, record.getStepLength(), 0.001f);
        assertEquals(5000, record.getTotalDistance(), 0.001);
        // A new run has all 5000 remaining and nothing completed.
        assertEquals(5000, record.getRemainingDistance(), 0.001);
        assertEquals(0, record.getCompletedDistance(), 0.001);
        // The record URL is built from the server's own base URL plus the record id.
        assertEquals(server.getBaseUrl() + "marathons/records/" + record.getId(), record.getUrl());
    }

    @Test
    public void finishingWithAnUnknownTokenFailsWithTheServersMessage() throws Exception {
        CommonResult<Void> result = RetrofitClient.getService()
                .finishRun("u1", "no-such-token", 100, 0, 0).execute().body();

        assertFalse(result.isSuccessful());
        assertEquals("无效的比赛令牌", result.getErrorMessage());
    }
}
