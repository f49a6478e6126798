/*
 * Wraps an Android Context, which must be an Activity, and turns requests from any thread into
 * dialogs, toasts and snackbars run through onUi. Each public request builds a small Runnable task
 * that captures its arguments. When the task runs on the UI thread, it builds an AlertDialog or
 * ProgressDialog and wires nested listeners that pass clicks and cancels to the caller's
 * AlertListener, AnswerListener or ChooseFileListener, skipping null listeners. Progress dialogs
 * share state: one unkeyed slot plus a map keyed by caller objects, and show and dismiss tasks
 * from one thread run in call order. The file chooser walks directories by calling chooseFile
 * again for each move, carrying root, filter and listener along.
 */
package com.melletro.ui;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.melletro.re.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UI{
    /**
     * Filter for chooseFile that lets every entry through, for callers with no filtering of their
     * own.
     */
    public static FileFilter DEFAULT_FILTER = new UI.AcceptAllFileFilter();
    /**
     * getActivity casts this to Activity, so onUi and every dialog, toast and progress method
     * throw ClassCastException for any other Context. The toolbar, action-bar and snackbar paths
     * further need an AppCompatActivity.
     */
    private Context ctx = null;
    /**
     * Keyed progress dialogs, used on the UI thread only. A repeated key closes the stored dialog
     * and takes its place, and entries leave the map only through disProgress(key).
     */
    private HashMap<Object, ProgressDialog> progresses = new HashMap<>();
    /**
     * The one unkeyed progress dialog. Each showProgress(title, msg) closes the one before and
     * takes its place, so disProgress() closes the only one shown.
     */
    private ProgressDialog mProgress = null;
    /**
     * Target for snackbars; while it is null, print falls back to a toast. loadCoordinatorLayout
     * sets it, when called directly or lazily by ShowSnackbarTask, and it stays null if the id is
     * missing from the activity's current layout.
     */
    public CoordinatorLayout mCoordinatorLayout = null;

    public UI(Context ctx) {
        this.ctx = ctx;
    }

    public Context getCtx() {
        return this.ctx;
    }

    /**
     * The dialog is created on the UI thread, so a getProgress(key) made right after this from a
     * background thread may still return null or the previous dialog for that key.
     */
    public void showProgress(Object key, String title, String msg) {
        this.onUi(new UI.ShowKeyedProgressTask(title, msg, key));
    }

    /**
     * Reads the slot directly, not through onUi, so from a background thread it sees whatever the
     * last completed show or dismiss task left there.
     */
    public ProgressDialog getProgress() {
        return this.mProgress;
    }

    public ProgressDialog getProgress(Object key) {
        return this.progresses.get(key);
    }

    /**
     * Returns at once; the dialog replaces the unkeyed slot only when the task runs.
     */
    public void showProgress(String title, String msg) {
        this.onUi(new UI.ShowProgressTask(title, msg));
    }

    /**
     * The entry is removed and the dialog dismissed on the UI thread, after a show task posted
     * before. An unknown key removes nothing and the task then does nothing.
     */
    public void disProgress(final Object key) {
        this.onUi(new Runnable() {
            public void run() {
                ProgressDialog dialog = UI.this.progresses.remove(key);
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
    }

    /**
     * Closes and clears the unkeyed slot; with nothing shown the task does nothing, so repeated
     * calls have no effect.
     */
    public void disProgress() {
        this.onUi(new UI.DismissProgressTask());
    }

    /**
     * A snackbar is used only when the context is an AppCompatActivity and a coordinator layout is
     * already loaded; otherwise a short toast is shown. A plain Activity with a loaded layout, for
     * example, still gets a toast.
     */
    public void print(CharSequence str) {
        if (!(this.ctx instanceof AppCompatActivity)) {
            this.toast(str);
        } else {
            if (this.mCoordinatorLayout == null) {
                this.toast(str);
            }
            else {
                this.onUi(new UI.ShowSnackbarTask(str));
            }
        }


    }

    public void toast(CharSequence str) {
        this.onUi(new UI.ShowToastTask(str));
    }


    /**
     * Looks the id up in the activity's current content, so it must run after setContentView; a
     * miss stores null.
     */
    public void loadCoordinatorLayout(int resId) {
        this.mCoordinatorLayout = (CoordinatorLayout) this.getActivity().findViewById(resId);
    }

    /**
     * Uses the app's default content id.
     */
    public void loadCoordinatorLayout() {
        this.loadCoordinatorLayout(R.id.main_content);
    }

    /**
     * Information-only alert: its single fixed-label button just closes the dialog and no listener
     * is told. cancelable also decides whether the back key or an outside tap can close it.
     */
    public void alert(String title, String msg, boolean cancelable) {
        this.onUi(new UI.ShowMessageAlertTask(title, msg, cancelable));
    }

    /**
     * Two-button alert: done reaches listener.onDone with the button id, and the cancel button as
     * well as a back-key or outside-tap cancel reach listener.onCancel.
     */
    public void alert(String title, String msg, String done, String cancel, UI.AlertListener listener, boolean cancelable) {
        this.onUi(new UI.ShowButtonAlertTask(title, msg, done, listener, cancel, cancelable));
    }

    /**
     * One-button alert: done reaches listener.onDone, and listener.onCancel is called only by a
     * cancel, which can happen only when cancelable is true.
     */
    public void alert(String title, String msg, String done, UI.AlertListener listener, boolean cancelable) {
        this.onUi(new UI.ShowConfirmAlertTask(title, msg, done, listener, cancelable));
    }

    /**
     * A tap passes the item's index in datas to listener.onDone, so here onDone's argument is a
     * position, while in the alert variants it is a button id.
     */
    public void choose(String title, String[] datas, boolean cancelable, UI.AlertListener listener) {
        this.onUi(new UI.ShowChoiceListTask(title, datas, listener, cancelable));
    }

    /**
     * Free-text prompt with an empty field that shows hint; a negative button is added only when
     * cancelable.
     */
    public void ask(String title, String hint, String done, boolean cancelable, UI.AnswerListener listener) {
        this.onUi(new UI.ShowAnswerDialogTask(title, hint, done, listener, cancelable));
    }

    /**
     * Same prompt with msg prefilled as editable text; the task constructor takes hint before msg,
     * unlike this method's parameter order.
     */
    public void ask(String title, String msg, String hint, String done, boolean cancelable, UI.AnswerListener listener) {
        this.onUi(new UI.ShowPrefilledAnswerDialogTask(title, hint, msg, done, listener, cancelable));
    }

    /**
     * Shows one listing of start; every navigation step calls this method again with a new start.
     */
    public void chooseFile(File start, File root, FileFilter filter, UI.ChooseFileListener listener) {
        this.onUi(new UI.ShowFileChooserTask(start, filter, root, listener));
    }

    /**
     * Converts dp to pixels by screen density, rounding up: 10 dp at density 1.5 gives 15 px, and
     * 3 dp gives 4.5, rounded up to 5 px. Negative values round toward zero, so -3 gives -4.
     */
    public int dptpx(int dp){
        return (int) Math.ceil(dp * this.ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Root view of the activity window; ShowSnackbarTask attaches to it when no coordinator layout
     * is found.
     */
    public View getDecorView() {
        return this.getActivity().getWindow().getDecorView();
    }

    /**
     * Recolors the current action-bar title by wrapping all of its text in a ForegroundColorSpan
     * and setting it back. The title is read as plain text, so earlier spans are lost. Other
     * contexts are ignored, and a support action bar with a title must already be set.
     */
    public void setActionbarTextColor(int color) {
        if (ctx instanceof AppCompatActivity) {
            SpannableStringBuilder title = new SpannableStringBuilder(((AppCompatActivity) ctx).getSupportActionBar().getTitle().toString());
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ((AppCompatActivity) ctx).getSupportActionBar().setTitle(title);
        }

    }

    /**
     * Uses the app's default toolbar id.
     */
    public void initToolbar(CharSequence title) {
        this.initToolbar(R.id.main_toolbar, title);
    }

    /**
     * Finds the toolbar, sets its title in white and installs it as the support action bar. The
     * context must be an AppCompatActivity, and the id must exist in the current layout.
     */
    public void initToolbar(int resId, CharSequence title) {
        Toolbar toolbar = (Toolbar) this.getActivity().findViewById(resId);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        ((AppCompatActivity) this.ctx).setSupportActionBar(toolbar);
    }

    /**
     * 透明系统状态栏
     */
    public void initWindow() {
        // With a translucent status bar the content can draw beneath it; fitting the decor view to
        // system windows pads the content back below the bar.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getActivity().getWindow().getDecorView().setFitsSystemWindows(true);
    }

    /**
     * Unchecked cast; see the ctx field.
     */
    public Activity getActivity() {
        return (Activity) this.ctx;
    }

    /**
     * runOnUiThread runs the task at once when called on the UI thread and otherwise posts it to
     * the UI queue, so tasks from one thread keep their call order.
     */
    public void onUi(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Shows a short snackbar on the coordinator layout, or on the window root when no layout is
     * found.
     */
    class ShowSnackbarTask implements Runnable {
        private final CharSequence str;

        ShowSnackbarTask(CharSequence str) {
            this.str = str;
        }

        @Override
        public void run() {
            // Covers a print made before any layout was loaded; if this lookup also fails, the
            // snackbar attaches to the decor view instead.
            if (UI.this.mCoordinatorLayout == null) {
                UI.this.loadCoordinatorLayout();
            }
            Snackbar.make(UI.this.mCoordinatorLayout == null ? UI.this.getDecorView(): UI.this.mCoordinatorLayout, str, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Short toast, created on the UI thread with the wrapped context.
     */
    class ShowToastTask implements Runnable {
        private final CharSequence str;

        ShowToastTask(CharSequence str) {
            this.str = str;
        }

        public void run() {
            Toast.makeText(UI.this.ctx, this.str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the unkeyed slot with a new non-cancelable dialog, so only disProgress() can close it.
     */
    class ShowProgressTask implements Runnable {
        private final String title;
        private final String msg;

        ShowProgressTask(String title, String msg) {
            this.title = title;
            this.msg = msg;
        }

        public void run() {
            ProgressDialog dialog = new ProgressDialog(UI.this.ctx);
            dialog.setTitle(this.title);
            dialog.setMessage(this.msg);
            dialog.setCancelable(false);
            // The new dialog is shown before the old one is dismissed, so there is no gap between
            // them while swapping.
            dialog.show();
            if (UI.this.mProgress != null) UI.this.mProgress.dismiss();
            UI.this.mProgress = dialog;
        }
    }

    /**
     * Keyed variant of the progress task, filling the progresses map instead of the single slot.
     */
    class ShowKeyedProgressTask implements Runnable {
        private final String title;
        private final String msg;
        private final Object key;

        ShowKeyedProgressTask(String title, String msg, Object key) {
            this.title = title;
            this.msg = msg;
            this.key = key;
        }

        public void run() {
            ProgressDialog dialog = new ProgressDialog(UI.this.ctx);
            dialog.setTitle(this.title);
            dialog.setMessage(this.msg);
            dialog.setCancelable(false);
            dialog.show();
            // Stored only once shown; disProgress(key) posts its removal after this task.
            ProgressDialog old = UI.this.progresses.put(this.key, dialog);
            if (old != null) old.dismiss();
        }
    }

    /**
     * Clearing the slot makes getProgress() return null after the dismiss and lets the next show
     * start with no old dialog.
     */
    class DismissProgressTask implements Runnable {
        public void run() {
            if (UI.this.mProgress != null) {
                UI.this.mProgress.dismiss();
                UI.this.mProgress = null;
            }

        }
    }

    /**
     * Backs DEFAULT_FILTER; it holds no state, so one instance serves every caller.
     */
    static class AcceptAllFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return true;
        }
    }

    /**
     * For alerts, onDone receives the clicked button's DialogInterface id; for choice lists, it
     * receives the item index. onCancel covers both a cancel button and a cancel by back key or
     * outside tap.
     */
    public interface AlertListener {
        void onDone(int which);

        void onCancel();
    }

    /**
     * onAnswer receives the field's text when done is clicked; an empty field gives an empty
     * string, not null.
     */
    public interface AnswerListener {
        void onAnswer(String answer);

        void onCancel();
    }

    /**
     * onChoose receives either a clicked file or, from the folder button, the directory currently
     * listed.
     */
    public interface ChooseFileListener {
        void onChoose(File file);

        void onCancel();
    }

    /**
     * Prompt whose field starts with existing text, for editing a value rather than typing a new
     * one.
     */
    class ShowPrefilledAnswerDialogTask implements Runnable {
        private final String title;
        private final String hint;
        private final String msg;
        private final String done;
        private final boolean cancelable;
        private final UI.AnswerListener listener;

        ShowPrefilledAnswerDialogTask(String title, String hint, String msg, String done, UI.AnswerListener listener, boolean cancelable) {
            this.title = title;
            this.hint = hint;
            this.msg = msg;
            this.done = done;
            this.listener = listener;
            this.cancelable = cancelable;
        }

        public void run() {
            Builder builder = new Builder(UI.this.ctx);
            builder.setTitle(this.title);
            EditText edt = new EditText(UI.this.ctx);
            edt.setHint(this.hint);
            // The field starts as msg, so the hint shows only when msg is empty or the user clears
            // the field.
            edt.setText(this.msg);
            builder.setView(edt);
            // With cancelable false, the back key and outside taps do nothing and no negative
            // button is added, so done is the only way out and onCancel is never called.
            builder.setPositiveButton(this.done, new UI.ShowPrefilledAnswerDialogTask.PrefilledAnswerPositiveClickListener(this.listener, edt)).setCancelable(this.cancelable).setOnCancelListener(new UI.ShowPrefilledAnswerDialogTask.PrefilledAnswerCancelListener(this.listener));
            if (this.cancelable) {
                builder.setNegativeButton("取消", new UI.ShowPrefilledAnswerDialogTask.PrefilledAnswerNegativeClickListener(this.listener));
            }

            builder.show();
        }

        /**
         * Handles the back key and outside taps; the negative button needs its own listener
         * because a button click dismisses the dialog rather than cancelling it.
         */
        class PrefilledAnswerCancelListener implements OnCancelListener {
            private final UI.AnswerListener listener;

            PrefilledAnswerCancelListener(UI.AnswerListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }

            }
        }

        /**
         * Turns the negative button into the same onCancel call a back-key cancel makes.
         */
        class PrefilledAnswerNegativeClickListener implements OnClickListener {
            private final UI.AnswerListener listener;

            PrefilledAnswerNegativeClickListener(UI.AnswerListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }

            }
        }

        /**
         * Reads the field at click time, so the answer is whatever the user left over the
         * prefilled text.
         */
        class PrefilledAnswerPositiveClickListener implements OnClickListener {
            private final UI.AnswerListener listener;
            private final EditText edit;

            PrefilledAnswerPositiveClickListener(UI.AnswerListener listener, EditText edit) {
                this.listener = listener;
                this.edit = edit;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onAnswer(this.edit.getText().toString());
                }

            }
        }
    }

    /**
     * Builds one chooser dialog for one directory. The nested listeners each open the next dialog,
     * because any click here closes the current one.
     */
    class ShowFileChooserTask implements Runnable {
        private final File start;
        private final File root;
        private final FileFilter filter;
        private final UI.ChooseFileListener listener;

        ShowFileChooserTask(File start, FileFilter filter, File root, UI.ChooseFileListener listener) {
            this.start = start;
            this.filter = filter;
            this.root = root;
            this.listener = listener;
        }

        public void run() {
            File[] fs = this.start.listFiles(this.filter);
            // unreadable directories list as empty
            if (fs == null) {
                fs = new File[0];
            }
            // Each row is the entry name after a two-char prefix marking directory or file;
            // FileChooserItemClickListener strips that prefix to rebuild the path.
            List<String> sources = new ArrayList<>();
            int k;
            for (k = 0; k < fs.length; ++k) {
                if (fs[k].isDirectory()) {
                    sources.add("\ud83d\udcbc" + fs[k].getName());
                } else {
                    sources.add("\ud83d\udcbe" + fs[k].getName());
                }
            }

            // Sorting the whole prefixed strings puts directories ahead of files, because the
            // directory prefix compares lower. Each group is then in char order, so uppercase
            // names come before lowercase ones.
            Collections.sort(sources);
            // The sorted array both labels the rows and lets the item listener map a clicked index
            // back to a name.
            String[] isd = new String[sources.size()];

            for (k = 0; k < sources.size(); ++k) {
                isd[k] = sources.get(k);
            }

            Builder builder = new Builder(UI.this.ctx);
            // The title shows the directory being listed, which is also what the folder button
            // would return.
            builder.setTitle(start.getPath());
            builder.setItems(isd, new UI.ShowFileChooserTask.FileChooserItemClickListener(start, isd, root, filter, listener));
            // The folder button returns start itself and the neutral button goes up one level. The
            // negative button has no listener, so it closes the chooser without calling onCancel;
            // only a back key or outside tap reaches FileChooserCancelListener.
            builder.setPositiveButton("选择文件夹", new UI.ShowFileChooserTask.FileChooserConfirmClickListener(listener, start)).setNegativeButton("取消", null)
                    .setNeutralButton("上一层", new UI.ShowFileChooserTask.FileChooserParentClickListener(this.start, this.root, this.filter, this.listener))
                    .setOnCancelListener(new UI.ShowFileChooserTask.FileChooserCancelListener(this.listener));
            builder.show();
        }

        class FileChooserCancelListener implements OnCancelListener {
            private final UI.ChooseFileListener listener;

            FileChooserCancelListener(UI.ChooseFileListener listener) {
                this.listener = listener;
            }


            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }

        /**
         * Moves the chooser one level up, stopping at root.
         */
        class FileChooserParentClickListener implements OnClickListener {
            private final File start;
            private final File root;
            private final FileFilter filter;
            private final UI.ChooseFileListener listener;

            FileChooserParentClickListener(File start, File root, FileFilter filter, UI.ChooseFileListener listener) {
                this.start = start;
                this.root = root;
                this.filter = filter;
                this.listener = listener;
            }

            public void onClick(DialogInterface dialogInterface, int i) {
                // File.equals compares path names, so root only matches when given in the same
                // form as the paths the chooser builds. At root, the message is printed and the
                // same directory reopened, because the click already closed the dialog.
                if (this.start.equals(this.root)) {
                    UI.this.print("已经是根目录了！");
                    UI.this.chooseFile(this.start, this.root, this.filter, this.listener);
                } else {
                    UI.this.chooseFile(this.start.getParentFile(), this.root, this.filter, this.listener);
                }

            }
        }

        /**
         * Passes the directory being listed, not a row, to onChoose.
         */
        class FileChooserConfirmClickListener implements OnClickListener {
            private final UI.ChooseFileListener listener;
            private final File start;

            FileChooserConfirmClickListener(UI.ChooseFileListener listener, File start) {
                this.listener = listener;
                this.start = start;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onChoose(start);
                }

            }
        }

        /**
         * Rebuilds the clicked row's path from start and the row label, then either goes down into
         * it or returns it.
         */
        class FileChooserItemClickListener implements OnClickListener {
            private final File start;
            private final String[] item;
            private final File root;
            private final FileFilter filter;
            private final UI.ChooseFileListener listener;

            FileChooserItemClickListener(File start, String[] item, File root, FileFilter filter, UI.ChooseFileListener listener) {
                this.start = start;
                this.item = item;
                this.root = root;
                this.filter = filter;
                this.listener = listener;
            }

            public void onClick(DialogInterface dialogInterface, int i) {
                String fs = this.start.getPath();
                // Drops a trailing separator so the join adds exactly one: a start of "/sdcard/"
                // becomes "/sdcard", and "/" becomes an empty string, giving "/Music" for a row
                // named Music.
                if (fs.endsWith(File.separator)) {
                    fs = fs.substring(0, fs.length() - 1);
                }

                // Strips the prefix by its length; both prefixes are two chars long, so this works
                // for directory rows and file rows.
                String fsd = fs + File.separator + this.item[i].substring("\ud83d\udcbe".length());
                File file = new File(fsd);
                // A directory opens a new listing, the item click having already closed this one;
                // a file ends the walk with onChoose.
                if (file.isDirectory()) {
                    UI.this.chooseFile(file, this.root, this.filter, this.listener);
                } else if (this.listener != null) {
                    this.listener.onChoose(file);
                }

            }
        }
    }

    /**
     * Plain list of items with no buttons, reporting the tapped index.
     */
    class ShowChoiceListTask implements Runnable {
        private final String title;
        private final String[] item;
        private final UI.AlertListener listener;
        private final boolean cancelable;

        ShowChoiceListTask(String title, String[] item, UI.AlertListener listener, boolean cancelable) {
            this.title = title;
            this.item = item;
            this.listener = listener;
            this.cancelable = cancelable;
        }

        public void run() {
            Builder builder = new Builder(UI.this.ctx);
            builder.setTitle(this.title).setItems(this.item, new UI.ShowChoiceListTask.ChoiceItemClickListener(this.listener));
            // No buttons are added, so with cancelable false the only way out is picking an item.
            builder.setCancelable(this.cancelable);
            builder.setOnCancelListener(new UI.ShowChoiceListTask.ChoiceCancelListener(this.listener));
            builder.show();
        }

        class ChoiceCancelListener implements OnCancelListener {
            private final UI.AlertListener listener;

            ChoiceCancelListener(UI.AlertListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }


            }
        }

        /**
         * Passes the tapped position in the caller's array, not a button id.
         */
        class ChoiceItemClickListener implements OnClickListener {
            private final UI.AlertListener listener;

            ChoiceItemClickListener(UI.AlertListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onDone(i);
                }
            }
        }
    }

    /**
     * Prompt with an empty field; ShowPrefilledAnswerDialogTask is the prefilled twin and routes
     * its callbacks the same way.
     */
    class ShowAnswerDialogTask implements Runnable {
        private final String title;
        private final String hint;
        private final String done;
        private final boolean cancelable;
        private final UI.AnswerListener listener;

        ShowAnswerDialogTask(String title, String hint, String done, UI.AnswerListener listener, boolean cancelable) {
            this.title = title;
            this.hint = hint;
            this.done = done;
            this.listener = listener;
            this.cancelable = cancelable;
        }


        @Override
        public void run() {
            Builder builder = new Builder(UI.this.ctx);
            builder.setTitle(this.title);
            EditText edt = new EditText(UI.this.ctx);
            edt.setHint(this.hint);
            builder.setView(edt);
            builder.setPositiveButton(this.done, new UI.ShowAnswerDialogTask.AnswerPositiveClickListener(this.listener, edt)).setCancelable(this.cancelable).setOnCancelListener(new UI.ShowAnswerDialogTask.AnswerCancelListener(this.listener));
            // Without a cancel route, neither this button nor onCancel is offered.
            if (this.cancelable) {
                builder.setNegativeButton("取消", new UI.ShowAnswerDialogTask.AnswerNegativeClickListener(this.listener));
            }

            builder.show();
        }

        /**
         * Reads the field at click time and passes its text, possibly empty, to onAnswer.
         */
        class AnswerPositiveClickListener implements OnClickListener {
            private final UI.AnswerListener listener;
            private final EditText edit;

            AnswerPositiveClickListener(UI.AnswerListener listener, EditText edit) {
                this.listener = listener;
                this.edit = edit;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onAnswer(this.edit.getText().toString());
                }

            }
        }

        class AnswerCancelListener implements OnCancelListener {
            private final UI.AnswerListener listener;

            AnswerCancelListener(UI.AnswerListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }

            }
        }

        class AnswerNegativeClickListener implements OnClickListener {
            private final UI.AnswerListener listener;

            AnswerNegativeClickListener(UI.AnswerListener listener) {
                this.listener = listener;
            }

            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }

            }
        }
    }

    /**
     * One-button alert that reports done or a cancel.
     */
    class ShowConfirmAlertTask implements Runnable {
        private final String title;
        private final String msg;
        private final String done;
        private final UI.AlertListener listener;
        private final boolean cancelable;

        ShowConfirmAlertTask(String title, String msg, String done, UI.AlertListener listener, boolean cancelable) {
            this.title = title;
            this.msg = msg;
            this.done = done;
            this.listener = listener;
            this.cancelable = cancelable;
        }


        public void run() {
            Builder builder = new Builder(UI.this.ctx);
            // The id passed to onDone here is DialogInterface.BUTTON_POSITIVE, not an index.
            builder.setTitle(this.title).setMessage(this.msg).setPositiveButton(this.done, new UI.ShowConfirmAlertTask.ConfirmAlertPositiveClickListener(this.listener)).setOnCancelListener(new UI.ShowConfirmAlertTask.ConfirmAlertCancelListener(this.listener)).setCancelable(this.cancelable);
            builder.create().show();
        }

        class ConfirmAlertCancelListener implements OnCancelListener {
            private final UI.AlertListener listener;

            ConfirmAlertCancelListener(UI.AlertListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }

            }
        }

        class ConfirmAlertPositiveClickListener implements OnClickListener {
            private final UI.AlertListener listener;

            ConfirmAlertPositiveClickListener(UI.AlertListener listener) {
                this.listener = listener;
            }

            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onDone(i);
                }

            }
        }
    }

    /**
     * Two-button alert whose cancel label is chosen by the caller.
     */
    class ShowButtonAlertTask implements Runnable {
        private final String title;
        private final String msg;
        private final String done;
        private final UI.AlertListener listener;
        private final String cancel;
        private final boolean cancelable;

        ShowButtonAlertTask(String title, String msg, String done, UI.AlertListener listener, String cancel, boolean cancelable) {
            this.title = title;
            this.msg = msg;
            this.done = done;
            this.listener = listener;
            this.cancel = cancel;
            this.cancelable = cancelable;
        }


        @Override
        public void run() {
            Builder builder = new Builder(UI.this.ctx);
            builder.setTitle(this.title).setMessage(this.msg).setPositiveButton(this.done, new UI.ShowButtonAlertTask.ButtonAlertPositiveClickListener(this.listener)).setNegativeButton(this.cancel, new UI.ShowButtonAlertTask.ButtonAlertNegativeClickListener(this.listener)).setOnCancelListener(new UI.ShowButtonAlertTask.ButtonAlertCancelListener(this.listener)).setCancelable(this.cancelable);
            builder.create().show();
        }

        class ButtonAlertCancelListener implements OnCancelListener {
            private final UI.AlertListener listener;

            ButtonAlertCancelListener(UI.AlertListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }

            }
        }

        /**
         * A button click dismisses the dialog without firing the cancel listener, so onCancel is
         * called once, from here.
         */
        class ButtonAlertNegativeClickListener implements OnClickListener {
            private final UI.AlertListener listener;

            ButtonAlertNegativeClickListener(UI.AlertListener listener) {
                this.listener = listener;
            }

            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onCancel();
                }

            }
        }

        class ButtonAlertPositiveClickListener implements OnClickListener {
            private final UI.AlertListener listener;

            ButtonAlertPositiveClickListener(UI.AlertListener listener) {
                this.listener = listener;
            }

            public void onClick(DialogInterface dialogInterface, int i) {
                if (this.listener != null) {
                    this.listener.onDone(i);
                }

            }
        }
    }

    /**
     * Message-only alert with a fixed-label close button.
     */
    class ShowMessageAlertTask implements Runnable {
        private final String title;
        private final String msg;
        private final boolean cancelable;

        ShowMessageAlertTask(String title, String msg, boolean cancelable) {
            this.title = title;
            this.msg = msg;
            this.cancelable = cancelable;
        }


        public void run() {
            Builder builder = new Builder(UI.this.ctx);
            // The positive button has no listener and only closes the dialog.
            builder.setTitle(this.title).setMessage(this.msg).setPositiveButton("确定", null).setCancelable(this.cancelable);
            builder.create().show();
        }
    }
}
