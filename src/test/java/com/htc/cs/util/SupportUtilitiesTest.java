/*
 * Exercises small utilities one after another: JSON parsing and writing, string splitting and
 * joining, UUID to byte conversion, intent and network descriptions, hashing, URI template
 * expansion and the timeout of AsyncTaskWithTimeout. The last part waits for a long-running task
 * to be cancelled and for its watcher thread to end.
 */
package com.htc.cs.util;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.StringBuilderPrinter;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.util.CryptoHelper;
import com.htc.cs.dm.util.UriComposer;
import com.htc.cs.os.AsyncTaskWithTimeout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportUtilitiesTest {

    @Test
    @SuppressWarnings("deprecation")
    public void utilitiesGiveTheirDocumentedResults() throws Exception {
        Map<String, Object> parsed = JsonUtils.safeParseJsonAsMap("{\"a\":1,\"b\":[true]}");
        assertEquals(1, parsed.get("a"));
        assertEquals("{\"a\":1,\"b\":[true]}", JsonUtils.safeToJson(parsed));
        // Input that is not JSON gives null instead of an exception.
        assertNull(JsonUtils.safeParseJson("not json", Map.class));

        // Items are trimmed and duplicates merged, so the empty items all become one empty string.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "")), StringUtils.splitSet("a, b,a,, ,"));
        assertEquals("a,b", StringUtils.join("a", "b"));
        assertEquals("", StringUtils.join());

        UUID uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        byte[] bytes = UUIDConverter.uuidToByteArray(uuid);
        // The first three UUID fields come out byte-reversed, and the last eight bytes stay in
        // their order.
        assertArrayEquals(new byte[] {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66,
                (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, bytes);
        assertEquals(uuid, UUIDConverter.byteArrayToUUID(bytes));
        assertEquals(UUIDConverter.EMPTY_UUID, UUIDConverter.toUUID(""));

        StringBuilder text = new StringBuilder();
        IntentUtils.describeIntent(new Intent("some.ACTION").putExtra("k", 5), new StringBuilderPrinter(text));
        assertTrue(text.toString().contains("Action: some.ACTION"));
        // Output is appended to the same builder, after the intent description.
        NetworkUtils.describeActiveNetwork(app(), new StringBuilderPrinter(text));
        assertTrue(text.toString().contains("Active network..."));

        // SHA-1 of "abc", Base64.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", CryptoHelper.computeHash("abc"));

        // In this environment {platform} becomes and, {deviceSN} becomes unknown, and
        // {defaultLocale} is the default locale.
        assertEquals("http://h/and/unknown/x?l=" + java.util.Locale.getDefault(),
                UriComposer.get(app()).expandUri("http://h/{platform}/{deviceSN}/x?l={defaultLocale}"));

        // A task past its timeout is cancelled.
        AtomicBoolean cancelled = new AtomicBoolean();
        // The 100 ms timeout is far shorter than the 10 s sleep, so the task must be cancelled.
        AsyncTaskWithTimeout<Void, Void, Void> task = new AsyncTaskWithTimeout<Void, Void, Void>(100) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    // cancelled
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                cancelled.set(true);
            }
        };
        task.execute();
        // The loop runs up to 300 rounds of 10 ms, about 3 s, idling the main looper each time so
        // onCancelled can run there.
        for (int i = 0; i < 300 && !cancelled.get(); i++) {
            AndroidHost.idleMain();
            Thread.sleep(10);
        }
        assertTrue(task.isCancelled());
        assertTrue(cancelled.get());
        // The thread that watched the task ends with it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AsyncTaskWithTimeout.MessageHandler")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
