/*
 * Drives the file-manager plugin through a fresh host per test, calling its actions as the
 * JavaScript would and reading each callback's result with a time limit. Files live in the
 * activity's files directory: tests save them through the plugin, write them directly, or hand
 * them in as content URIs through VIEW intents and picker results. Chooser and picker results are
 * fed back with onActivityResult using the request code of the started activity. Printing goes to
 * ShadowPrintManager, and before each test FileProvider's cached roots are cleared so that URIs
 * resolve against the current directory.
 */
package com.quaderen.filemanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import androidx.core.content.FileProvider;

import com.quaderen.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileManagerTest.ShadowPrintManager.class)
public class FileManagerTest {
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host, activity
     * and files directory.
     */
    Host host = new Host();

    /** FileProvider keeps its roots for the process, but each test has a new files directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static cache; without clearing it, getUriForFile would
        // resolve names against an earlier test's directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    PluginResult call(String action, Object... args) throws Exception {
        // Returns null if nothing arrives within two seconds, so a caller that reads the status
        // then fails with a NullPointerException.
        return host.next(host.exec("DhgFileManager", action, args), 2000);
    }

    String contents(String name) throws Exception {
        return new JSONObject(call("openLocalFile", name).getMessage()).getString("contents");
    }

    /** A VIEW intent for a new file in the files directory, as another app would send it. */
    Intent view(String name, String contents) throws Exception {
        File file = new File(host.activity.getFilesDir(), name);
        Files.write(file.toPath(), contents.getBytes(UTF_8));
        // The result is a content URI rather than a file path, as another app would pass it.
        Uri uri = FileProvider.getUriForFile(host.activity, "uk.co.quaderen.easysense2.fileprovider", file);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    static void assertFileArrives(PluginResult result, String name, String contents) throws Exception {
        assertEquals(OK, result.getStatus());
        // The handler's callback must stay open, because every later file arrives on the same
        // callback id.
        assertTrue(result.getKeepCallback());
        JSONObject file = new JSONObject(result.getMessage());
        assertEquals(name, file.getString("filename"));
        assertEquals(contents, file.getString("contents"));
    }

    @Test
    public void savesOpensListsChecksAndDeletes() throws Exception {
        // The first save is longer than the second, so reading back "a\nb\n" shows that the second
        // save replaced the whole file rather than only its start.
        assertEquals(OK, call("saveLocalFile", "an older and longer text", "t.txt").getStatus());
        assertEquals(OK, call("saveLocalFile", "a\r\nb", "t.txt").getStatus());
        new File(host.activity.getFilesDir(), "folder").mkdir();

        JSONObject opened = new JSONObject(call("openLocalFile", "t.txt").getMessage());
        assertEquals("t.txt", opened.getString("name"));
        assertEquals("t.txt", opened.getString("filename"));
        // Line ends are normalised on reading: the CRLF becomes LF and a final newline is added.
        assertEquals("a\nb\n", opened.getString("contents"));
        // The folder made above is left out, so the listing holds only the saved file.
        assertEquals("[{\"name\":\"t.txt\"}]", call("getLocalFileList").getMessage());

        // localFileExists answers with the string "true" or "false" as its message.
        assertEquals("true", call("localFileExists", "t.txt").getMessage());
        assertEquals(OK, call("deleteLocalFile", "t.txt").getStatus());
        assertEquals("false", call("localFileExists", "t.txt").getMessage());
    }

    @Test
    public void byteOrderMarksAreHonouredAndDropped() throws Exception {
        call("saveLocalFile", "\uFEFFhi", "utf8.txt");
        // The text began with U+FEFF, and reading it back gives "hi\n" without it.
        assertEquals("hi\n", contents("utf8.txt"));
        for (String encoding : new String[] {"UTF-16LE", "UTF-16BE", "UTF-32LE"}) {
            File file = new File(host.activity.getFilesDir(), encoding);
            // Java's UTF-16LE, UTF-16BE and UTF-32LE encoders write no mark, so the leading U+FEFF
            // supplies one; in UTF-16LE the file starts FF FE 68 00, which fails UnicodeReader's
            // UTF-32LE test (FF FE 00 00) and is read as UTF-16LE.
            Files.write(file.toPath(), "\uFEFFh\u00E9".getBytes(encoding));
            assertEquals(encoding, "h\u00E9\n", contents(encoding));
        }
    }

    @Test
    public void namesOutsideTheFilesDirectoryGiveErrors() throws Exception {
        String[][] calls = {
            {"saveLocalFile", "x", "../x"}, {"openLocalFile", "../x"}, {"deleteLocalFile", "../x"},
            {"localFileExists", "../x"}, {"shareLocalFile", "", "../x"}
        };
        for (String[] c : calls) {
            // copyOfRange drops the action name, and the cast passes the rest as the varargs
            // array; the action name labels any failure.
            assertEquals(c[0], ERROR, call(c[0], (Object[]) Arrays.copyOfRange(c, 1, c.length)).getStatus());
        }
        // The failed save must not have written x into the parent directory.
        assertFalse(new File(host.activity.getFilesDir().getParentFile(), "x").exists());
    }

    @Test
    public void shareOffersTheFileThroughTheFileProvider() throws Exception {
        call("saveLocalFile", "data", "s.txt");
        // The id is kept instead of waiting, because no result comes until the chooser reports
        // back.
        String id = host.exec("DhgFileManager", "shareLocalFile", "", "s.txt");

        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser wraps the SEND_MULTIPLE intent in its EXTRA_INTENT.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://uk.co.quaderen.easysense2.fileprovider/files/s.txt"), streams.get(0));
        // No result within 100 ms shows that the callback waits for the chooser.
        assertNull(host.next(id, 100));

        // Returning the chooser's request code with RESULT_OK and no data completes the share.
        host.cordova.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals(OK, host.next(id, 1000).getStatus());
    }

    @Test
    public void filesOpenedFromOtherAppsReachTheHandler() throws Exception {
        // The intent is set before the handler registers, yet its file still arrives once
        // registration happens.
        host.activity.setIntent(view("first.txt", "one"));
        String handler = host.exec("DhgFileManager", "registerFileHandler");
        assertFileArrives(host.next(handler, 1000), "first.txt", "one\n");

        // A later file comes through onNewIntent and reaches the same kept callback.
        host.pluginManager.onNewIntent(view("second.txt", "two"));
        assertFileArrives(host.next(handler, 1000), "second.txt", "two\n");
    }

    @Test
    public void pickedFileGoesOnToTheHandlerAndACancelledPickGivesNothing() throws Exception {
        String handler = host.exec("DhgFileManager", "registerFileHandler");
        host.exec("DhgFileManager", "openFile", new JSONArray());
        IntentForResult cancelled = shadowOf(host.activity).getNextStartedActivityForResult();
        host.cordova.onActivityResult(cancelled.requestCode, Activity.RESULT_CANCELED, null);
        // After the cancel, nothing reaches the handler within 100 ms.
        assertNull(host.next(handler, 100));

        host.exec("DhgFileManager", "openFile", new JSONArray());
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        // openFile starts a chooser around a GET_CONTENT intent with the MIME type text/ssl.
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/ssl", pick.getType());

        // Only the URI of a freshly written file is set as the result's data.
        Intent picked = new Intent().setData(view("picked.txt", "p").getData());
        host.cordova.onActivityResult(started.requestCode, Activity.RESULT_OK, picked);
        assertFileArrives(host.next(handler, 1000), "picked.txt", "p\n");
    }

    @Test
    public void printHandsTheWebViewToThePrintFrameworkAndAnswersWhenDone() throws Exception {
        String id = host.exec("DhgFileManager", "print");
        DhgFilemanagerPlugin.PrintProxy proxy = (DhgFilemanagerPlugin.PrintProxy) ShadowPrintManager.adapter;
        assertNotNull(proxy);
        // The print call ran on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), ShadowPrintManager.thread);
        // The shadow calls onFinish before returning, after which the plugin answers OK.
        assertEquals(OK, host.next(id, 1000).getStatus());
    }

    /** Stands in for Android's print framework, which Robolectric lacks: takes the adapter, ends the job. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static, so the test can read what the last print call received; nothing resets them
         * between tests.
         */
        static PrintDocumentAdapter adapter;
        static Thread thread;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            thread = Thread.currentThread();
            // onStart and then onFinish are called at once, so the job ends with no layout or
            // write step.
            documentAdapter.onStart();
            documentAdapter.onFinish();
            return null;
        }
    }
}
