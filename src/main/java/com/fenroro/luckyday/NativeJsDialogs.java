/*
 * Shows a WebView JavaScript alert, confirm or prompt as a native AlertDialog and completes its
 * JsResult at most once. Each show first dismisses the previous dialog, and a dialog's dismiss
 * listener cancels its result if no button answered it. The pending field tracks the visible
 * dialog so that cancel() can close it from outside.
 */
package com.fenroro.luckyday;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.FrameLayout;

/** Keeps at most one WebView JS dialog visible and never leaves a JS result pending. */
final class NativeJsDialogs {
    private AlertDialog pending;

    /**
     * Clearing pending before dismissing means the dialog's own listener sees it is no longer
     * current and leaves the field alone.
     */
    void cancel() {
        AlertDialog dialog = pending;
        pending = null;
        if (dialog != null) dialog.dismiss();
    }

    boolean show(
        Activity activity,
        String message,
        String defaultValue,
        JsResult result,
        boolean prompt,
        boolean confirmCancels
    ) {
        cancel();
        // A finishing or destroyed activity cannot host the dialog, so the result is cancelled at
        // once.
        if (activity.isFinishing() || activity.isDestroyed()) {
            result.cancel();
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.LuckyDayDialog)
            .setTitle("LuckyDayApp")
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(message);
        EditText input = prompt ? new EditText(builder.getContext()) : null;
        if (input != null) {
            input.setSingleLine(true);
            input.setText(defaultValue == null ? "" : defaultValue);
            input.setSelectAllOnFocus(true);
            input.setContentDescription(message);
            // Side padding is 24 dp and bottom padding a third of that; at density 2.75 this gives
            // 66 px sides and 22 px bottom.
            int horizontal = Math.round(24 * activity.getResources().getDisplayMetrics().density);
            int vertical = horizontal / 3;
            FrameLayout container = new FrameLayout(builder.getContext());
            container.setPadding(horizontal, 0, horizontal, vertical);
            container.addView(input);
            builder.setView(container);
        }

        // A one-element array lets the click and dismiss lambdas share a mutable flag.
        boolean[] completed = new boolean[1];
        builder.setPositiveButton(android.R.string.ok, (ignored, which) -> {
            completed[0] = true;
            // When prompt is true, result must be a JsPromptResult, which receives the typed text.
            if (input != null) ((JsPromptResult) result).confirm(input.getText().toString());
            else result.confirm();
        });
        // Plain alerts get only OK; a cancel button appears for prompts and when confirmCancels is
        // set.
        if (prompt || confirmCancels) {
            builder.setNegativeButton(android.R.string.cancel, (ignored, which) -> {
                completed[0] = true;
                result.cancel();
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(ignored -> {
            // The comparison against this dialog keeps a newer dialog already stored in pending
            // from being cleared.
            if (pending == dialog) pending = null;
            // Back presses, outside touches and cancel() dismiss without a button, so the result
            // is cancelled here; after a button press the flag prevents a second completion.
            if (!completed[0]) {
                completed[0] = true;
                result.cancel();
            }
        });
        pending = dialog;
        dialog.show();
        if (input != null) {
            input.requestFocus();
            // Runs after show(), when the window exists, to keep the keyboard up and resize the
            // dialog around it.
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }
        return true;
    }
}
