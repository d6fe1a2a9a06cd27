package com.htc.android.footprints.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A helper class to launch IME for a specified EditText, retrying when the IME reports that it
 * was not shown.
 * <p>
 * <b>Usage</b>
 *
 * <pre class="prettyprint">
 * EditText textEdit = (EditText) findViewById(R.id.your_text_edit_resource_id);
 *
 * textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
 *     {@code @}Override
 *     public void onFocusChange(View v, boolean hasFocus) {
 *         if (hasFocus) {
 *             ImeLauncher.getInstance(YourActivity.this).show((EditText)v);
 *         } else {
 *             ImeLauncher.getInstance(YourActivity.this).hide((EditText)v);
 *         }
 *     }
 * });
 * </pre>
 * </p>
 */
public class ImeLauncher {
    /**
     * Singleton that keeps the InputMethodManager obtained from the first caller's context.
     */
    private static ImeLauncher instance = null;
    private InputMethodManager mInputManager;
    private HashMap<Integer, LaunchImeReceiver> mImeReceivers = new HashMap<Integer, LaunchImeReceiver>();
    private static String TAG = ImeLauncher.class.getSimpleName();

    /**
     * Create an ImeLauncher's singleton instance to launch IME.
     *
     * @param context
     * @return an ImeLauncher instance
     */
    public static ImeLauncher getInstance(Context context) {
        if (instance == null)
            instance = new ImeLauncher(context);
        return instance;
    }

    private ImeLauncher(Context context) {
        mInputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Launch specified internal keyboard associated with the editor
     * @param editText the object to receive the software input
     */
    public void show(EditText editText) {
        if (editText == null) return;

        // One receiver, and so one retry counter, per EditText hash code. Fields whose screens
        // have closed are let go here.
        Iterator<LaunchImeReceiver> it = mImeReceivers.values().iterator();
        while (it.hasNext()) {
            if (!it.next().mEditText.isAttachedToWindow())
                it.remove();
        }
        Integer key = Integer.valueOf(editText.hashCode());
        LaunchImeReceiver imeReceiver = mImeReceivers.get(key);
        if (imeReceiver == null) {
            imeReceiver = new LaunchImeReceiver(mInputManager, editText);
            mImeReceivers.put(key, imeReceiver);
        }

        final boolean ret = mInputManager.showSoftInput(editText, 0, imeReceiver);
        // When showSoftInput returns false no result callback arrives, so a hidden result is sent
        // by hand to start the retry path.
        if (!ret) {
            imeReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
        }
    }

    /**
     * Hide the currently show internal keyboard in the window containing the specified view
     * @param editText the object to receive the software input
     */
    public void hide(EditText editText) {
        if (editText != null)
            mInputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Receives the IME's feedback and retries showing the IME, up to 5 times, while it reports
     * that the IME is hidden.
     *
     * @see InputMethodManager
     */
    protected static class LaunchImeReceiver extends ResultReceiver {
        private InputMethodManager mImManager;
        private EditText mEditText;
        private int mRetryCount = 0;

        LaunchImeReceiver(InputMethodManager imManager, EditText editText) {
            // Results arrive on the EditText's handler. If the view is not attached the handler is
            // null, and ResultReceiver then runs onReceiveResult directly inside send().
            super(editText.getHandler());
            mImManager = imManager;
            mEditText = editText;
        }

        /**
         * Retry launching the IME.
         */
        private void relaunchIme() {
            // Posted rather than run inline, so each retry happens after the current callback
            // returns. This needs a Looper on the calling thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Incremented before each attempt. Counts 0 to 4 trigger retries, so one
                    // failure streak gets at most 5.
                    mRetryCount++;
                    if (!mImManager.showSoftInput(mEditText, 0, LaunchImeReceiver.this)) {
                        send(InputMethodManager.RESULT_HIDDEN, null);
                    }
                }
            });
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                case InputMethodManager.RESULT_SHOWN:
                    // A shown result resets the counter, so a later failure gets a full set of
                    // retries.
                    mRetryCount = 0;
                    break;
                case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                case InputMethodManager.RESULT_HIDDEN:
                    // At 5 the counter stays put, and further hidden results do nothing until a
                    // shown result arrives.
                    if (mRetryCount < 5) {
                        Log.w(TAG, "Launch IME failed, retryCount=" + mRetryCount);
                        relaunchIme();
                    }
                    break;
            }
        }
    }
}
