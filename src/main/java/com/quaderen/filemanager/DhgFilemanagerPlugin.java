/*
 * Cordova plugin that lets the web layer read, save, list, delete, test, share and print text
 * files in the app's private files directory, and receive text documents opened from other apps.
 * execute dispatches each action name to a helper that answers through the given CallbackContext,
 * and every helper that takes a filename first passes it through getFilePath, which confines it to
 * that directory. Documents arriving by a view intent or from the picker started by openFile both
 * flow through onNewIntent to the callback stored by registerFileHandler, which stays open for
 * repeated results. onActivityResult tells the picker apart from the share chooser by the request
 * codes kept in callbacks.
 */
package com.quaderen.filemanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DhgFilemanagerPlugin extends CordovaPlugin
{

    /**
     * Request code for the picker; it has no entry in callbacks, so its result falls through to
     * onNewIntent in onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 0;
    Activity mActivity = null;
    Context mContext = null;
    /**
     * Set by registerFileHandler and kept open so each opened document reaches the same JavaScript
     * callback.
     */
    CallbackContext mNewFileCallback = null;
    CallbackContext mFileListContext = null;
    FileBroadcastReceiver mBroadcastReceiver = null;
    /**
     * Request code for the share chooser, also used as the PendingIntent request code and as its
     * key in callbacks.
     */
    int ACTIVITY_CHOOSER = 12;

    /**
     * Maps activity request codes to the callback waiting on that activity; only shareLocalFile
     * adds entries.
     */
    HashMap<Integer, CallbackContext> callbacks = new HashMap<Integer, CallbackContext>();

    /**
     * Reads the document at the intent's data URI as text and delivers it, with its display name,
     * to mNewFileCallback; intents without a URI or whose action is not VIEW deliver nothing.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // Fallback name used when the provider returns no row or has no display-name column.
        String origFileName = "file01";
        String action = intent.getAction();
        String mime = intent.getType();
        Uri uri = intent.getData();
        if (uri != null)
        {
            Cursor cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                // getColumnIndex returns -1 when the column is absent, which keeps the fallback
                // name.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                origFileName = (columnIndex != -1) ? cursor.getString(columnIndex) : origFileName;
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }


        Log.d("DhgFileManager", "onNewIntent " + mime + " action " + action + " name " + origFileName);
        if (Intent.ACTION_VIEW.equals(action))
        {
            InputStream is = null;
            if (uri != null)
            {

                try
                {
                    is = mActivity.getContentResolver().openInputStream(uri);

                    if (is != null)
                    {
                        DataInputStream dis = new DataInputStream(is);
                        // The stream is wrapped in UnicodeReader with UTF-8 as the given encoding
                        // before lines are read.
                        Reader reader = new UnicodeReader(dis, "UTF-8");
                        BufferedReader br = new BufferedReader(reader);
                        String strLine;
                        StringBuilder buf = new StringBuilder();
                        do
                        {
                            strLine = br.readLine();
                            if (strLine != null)
                            {
                                // readLine strips line endings, so each line gets a '\n' back; a
                                // file holding 'a\r\nb' therefore arrives as 'a\nb\n'.
                                buf.append(strLine).append('\n');
                            }
                        }
                        while (strLine != null);
                        br.close();

                        if (mNewFileCallback != null)
                        {
                            JSONObject res = new JSONObject();

                            res.accumulate("contents", buf.toString());
                            res.accumulate("filename", origFileName);
                            PluginResult callbackResult = new PluginResult(PluginResult.Status.OK, res);
                            // Keeping the callback lets later intents reuse the same registration
                            // instead of closing it after one document.
                            callbackResult.setKeepCallback(true);
                            mNewFileCallback.sendPluginResult(callbackResult);
                        }
                    }
                }
                catch (Exception e)
                {
                    if (mNewFileCallback != null)
                    {
                        // Read failures go to the same kept callback as an error, so the
                        // registration survives them too.
                        PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        errorResult.setKeepCallback(true);
                        mNewFileCallback.sendPluginResult(errorResult);
                    }
                }

            }

        }

    }

    /**
     * Caches the activity and the WebView context; the file helpers use mContext to find the files
     * directory.
     */
    @Override
    protected void pluginInitialize()
    {
        super.pluginInitialize();
        mActivity = cordova.getActivity();
        mContext = webView.getContext();
        mBroadcastReceiver = new FileBroadcastReceiver();
        Log.d("DhgFileManagerPlugin", "initialisation intent type " + cordova.getActivity().getIntent().getType());

    }


    /**
     * Replies with a JSON array of {name} objects, one per non-directory entry directly in the
     * files directory; subdirectories and their contents are left out.
     */
    protected void getLocalFileList(CallbackContext callbackContext)
    {
        mFileListContext = callbackContext;
        File dir = mContext.getFilesDir();

        File[] files = dir.listFiles();
        JSONArray result = new JSONArray();
        JSONObject f = new JSONObject();
        PluginResult callbackResult = null;
        try
        {
            for (File file: files)
            {
                if (file.isDirectory() == false)
                {
                    f = new JSONObject();
                    f.put("name", file.getName());
                    result.put(f);
                }
            }
        } catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }
        callbackResult = new PluginResult(PluginResult.Status.OK, result);
        callbackResult.setKeepCallback(false);
        callbackContext.sendPluginResult(callbackResult);
    }


    /**
     * Display a dialog to select a file to open.
     */
    private void openFile()
    {


        // GET_CONTENT with the OPENABLE category limits choices to content that openInputStream
        // can read, which onNewIntent relies on.
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("text/ssl");
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try
        {
            // The result comes back through onActivityResult with FILE_SELECT_CODE; if no app can
            // handle the chooser, the exception is dropped and the caller gets no reply.
            cordova.startActivityForResult(this, Intent.createChooser(fileIntent, "Select a File to Upload"), FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex)
        {
        }
    }

    /**
     * The trailing slash lets getFilePath join a name by plain concatenation.
     */
    protected String getDirectory()
    {
        return mContext.getFilesDir().toString() + "/";
    }

    /**
     * Rejects names that resolve outside the files directory by comparing canonical paths: 'a.txt'
     * becomes base/a.txt and passes, while '../a.txt' or 'sub/../../a' resolve above base and
     * throw. An empty name resolves to base itself, which lacks the trailing separator, so it also
     * throws.
     */
    protected String getFilePath(String filename)
    {
        File base = mContext.getFilesDir();
        try
        {
            String basePath = base.getCanonicalPath();
            String path = new File(base, filename).getCanonicalPath();
            // Appending the separator stops a sibling directory such as 'files2' from matching the
            // 'files' prefix.
            if (!path.startsWith(basePath + File.separator))
            {
                throw new IllegalArgumentException("Invalid file name: " + filename);
            }
        } catch (IOException e)
        {
            throw new IllegalArgumentException("Invalid file name: " + filename);
        }
        // Returns the joined name as given; the check above has already shown that it resolves
        // inside the directory.
        return getDirectory() + filename;
    }

    protected void deleteLocalFile(CallbackContext callbackContext, String filename)
    {
        File toDelete = null;
        try
        {
            filename = getFilePath(filename);
            toDelete = new File(filename);
            // The boolean result of delete is ignored, so success is reported even when no file
            // existed.
            toDelete.delete();
            callbackContext.success();
        } catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }
    }

    protected void localFileExists(CallbackContext callbackContext, String filename)
    {
        File toTest = null;
        try
        {
            filename = getFilePath(filename);
            toTest = new File(filename);
            // Replies with true or false; only an invalid name produces an error.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, toTest.exists()));
        } catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Shares one file through the system chooser as a content URI; the callback is answered in
     * onActivityResult once the chooser returns.
     */
    protected void shareLocalFile(CallbackContext callbackContext, String filename)
    {
        try
        {
            filename = getFilePath(filename);
        } catch (IllegalArgumentException e)
        {
            callbackContext.error(e.getMessage());
            return;
        }
        String title = "EasySense";
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The chooser fires this broadcast at FileBroadcastReceiver when the user picks a target;
        // newer Android releases require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            mContext,
            ACTIVITY_CHOOSER,
            new Intent(mContext, FileBroadcastReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.setType("text/plain");

        // The authority must match a FileProvider the app declares, and the file must lie in one
        // of its shared paths, or getUriForFile throws IllegalArgumentException.
        Uri u = FileProvider.getUriForFile(
            mContext,
            "uk.co.quaderen.easysense2.fileprovider",
            new File(filename)

        );

        ArrayList<Uri> files = new ArrayList<Uri>();
        files.add(u);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        try
        {
            Intent intent = Intent.createChooser(sendIntent, null, pendingIntent.getIntentSender());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Stored before launching so onActivityResult can find and answer it by request code.
            callbacks.put(ACTIVITY_CHOOSER, callbackContext);
            this.cordova.startActivityForResult(this, intent, ACTIVITY_CHOOSER);

        } catch (android.content.ActivityNotFoundException ex)
        {
            callbackContext.error(ex.getMessage());
        }
    }

    protected void openLocalFile(CallbackContext callbackContext, String filename)
    {
        String path = null;
        FileInputStream fin = null;
        BufferedReader br = null;


        StringBuilder buf = new StringBuilder();
        String line = null;
        try
        {
            // A missing file makes FileInputStream throw, which reaches the caller as an error
            // message.
            path = getFilePath(filename);
            fin = new FileInputStream(path);
            DataInputStream dis = new DataInputStream(fin);
            Reader reader = new UnicodeReader(dis, "UTF-8");
            br = new BufferedReader(reader);

            // As in onNewIntent, each line is stored with a trailing '\n'.
            while ((line = br.readLine()) != null)
            {   buf.append(line).append('\n');
            }
            br.close();
            reader.close();
            dis.close();

            JSONObject contents = new JSONObject();
            // Both keys carry the name as passed in, not the resolved path.
            contents.put("name", filename);
            contents.put("filename", filename);
            contents.put("contents", buf.toString());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, contents));
            Log.d("DhgFileManager", "sent file" + buf.toString());
        } catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }

    }

    /**
     * Creates or overwrites the file with the contents encoded as UTF-8; nothing is appended.
     */
    protected void saveLocalFile(CallbackContext callbackContext, String filename, String contents)
    {
        try
        {
            filename = getFilePath(filename);

            FileOutputStream fOut = new FileOutputStream(filename);
            DataOutputStream dout = new DataOutputStream(fOut);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(dout, "UTF-8"));

            out.write(contents);

            // Closing the writer flushes the buffered text; the later closes act on streams
            // already closed through it.
            out.close();
            dout.close();
            fOut.close();
            callbackContext.success();
        } catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }


    }

    /**
     * Prints the current page of the Cordova WebView; the callback is answered only when the print
     * framework calls onFinish.
     */
    protected void print(CallbackContext callbackContext)
    {
        PrintManager printManager = (PrintManager)cordova.getActivity().getSystemService(Context.PRINT_SERVICE);
        final WebView w = (WebView)webView.getEngine().getView();
        // WebView methods must run on the UI thread, so adapter creation and the print call are
        // posted there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                PrintDocumentAdapter adapter = w.createPrintDocumentAdapter("ES2 Document");
                PrintProxy printAdapter = new PrintProxy(adapter, callbackContext);
                printManager.print("ES2 Document", printAdapter, new PrintAttributes.Builder().build());

            }
        });



    }



    @Override
    public void onRestoreStateForActivityResult(Bundle bundle, CallbackContext callbackContext)
    {
        Log.d("DhgFileManager", "DhgFileManager.onRestoreStateForActivityResult: ");
    }

    /**
     * Answers the callback stored for requestCode; for FILE_SELECT_CODE no callback is stored, the
     * lookup gives null and the call throws, leaving done false so the picked document is handled
     * like a view intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Boolean done = false;
        try
        {
            CallbackContext callbackContext = callbacks.get(requestCode);
            callbackContext.success();
            done = true;
        } catch (Exception e)
        {
        }

        // A cancelled pick gives no intent.
        if (done == false && intent != null)
        {
            // onNewIntent only reads intents with ACTION_VIEW, so the picker result is relabelled
            // first.
            intent.setAction(Intent.ACTION_VIEW);
            onNewIntent(intent);
        }

    }

    /**
     * Saves no state, consistent with onRestoreStateForActivityResult only logging.
     */
    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle b = new Bundle();
        return b;
    }

    /**
     * Dispatches on the action name; it returns true for every action, including unknown ones,
     * which get no reply.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext
                           callbackContext) throws JSONException
    {
        if (action.equals("registerFileHandler"))
        {
            // Registering also replays the intent that launched the activity, so a document the
            // app was opened with arrives once a handler exists.
            mNewFileCallback = callbackContext;
            Intent openFileIntent = cordova.getActivity().getIntent();
            if (openFileIntent != null)
            {
                onNewIntent(openFileIntent);
            }
            Log.d("DhgFileManager", "intent when handler registered " + openFileIntent.getType());
        }
        else
        if (action.equals("openFile"))
        {
            // The value is discarded; this only throws JSONException when the first argument is
            // not an array.
            args.getJSONArray(0);
            openFile();
        }
        else
        if (action.equals("getLocalFileList"))
        {
            getLocalFileList(callbackContext);
        }
        else
        if (action.equals("saveLocalFile"))
        {
            // Arguments here are (contents, filename), unlike the name-first order of most
            // actions.
            String filename = args.getString(1);
            saveLocalFile(callbackContext, filename, args.getString(0));
        }
        else
        if (action.equals("openLocalFile"))
        {
            String filename = args.getString(0);
            openLocalFile(callbackContext, filename);
        }
        else
        if (action.equals("deleteLocalFile"))
        {
            String filename = args.getString(0);
            deleteLocalFile(callbackContext, filename);
        }
        else
        if (action.equals("shareLocalFile"))
        {
            // The filename comes from the second argument; the first is not read.
            String filename = args.getString(1);
            shareLocalFile(callbackContext, filename);
        }
        else
        if (action.equals("localFileExists"))
        {
            String filename = args.getString(0);
            localFileExists(callbackContext, filename);
        }
        else
        if (action.equals("print"))
        {
            print(callbackContext);
        }
        return true;

    }

    /**
     * Wraps the WebView's print adapter, forwarding layout and writing unchanged, so completion
     * can be reported to JavaScript.
     */
    class PrintProxy extends PrintDocumentAdapter
    {
        PrintDocumentAdapter mDelegate;
        CallbackContext mCallbackContext;

        PrintProxy(PrintDocumentAdapter delegate, CallbackContext context)
        {
            mCallbackContext = context;
            mDelegate = delegate;
        }
        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            mDelegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
        }

        @Override
        public void onWrite(PageRange[] pages,
                            ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback)
        {
            mDelegate.onWrite(pages, destination, cancellationSignal, callback);
        }


        @Override
        public void onFinish()
        {
            super.onFinish();
            // The framework calls onFinish when the print job ends, cancelled or not, so success
            // here does not mean a page was printed.
            mCallbackContext.success();
        }

    }

}
