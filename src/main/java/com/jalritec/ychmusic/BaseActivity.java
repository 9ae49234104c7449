/*
 * Serves as the common base for the app's activities, parameterized by a presenter type. onCreate
 * records the calling activity's id, builds a reusable loading dialog, measures the display and
 * starts the shared spice manager if it is not already running. Subclasses register AsyncTasks and
 * network requests through putAsyncTask and putNetworkTask; onDestroy cancels them all, dismisses
 * the loading dialog, releases the presenter and unregisters the broadcast receiver. The class
 * also offers toast helpers, several dialog builders, phone and login checks, and an inner
 * receiver that handles session broadcasts and routes every other action to onReceiveBroadcast.
 */
package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.dialog.ConfirmDialog;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.jalritec.ychmusic.presenter.BasePresenter;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.almefen.demo.tools.CCPUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * T is the presenter type that subclasses store in the presenter field; this class only calls
 * release on it.
 */
public abstract class BaseActivity<T extends BasePresenter> extends AppCompatActivity implements IBaseActivity {

    static {
        // Runs once, when the class is first initialized, before any activity instance exists; if
        // the library cannot be loaded, an UnsatisfiedLinkError is thrown and no subclass can be
        // created.
        System.loadLibrary("savexml");
    }

    /**
     * activityId 标识的是当前activity被哪一个Activity拉起
     */
    public static final String KEY_ACTIVITY_ID = "activityId";
    /**
     * Set in onCreate by casting getApplication(), so the manifest must declare MusicApplication
     * as the application class or the cast throws.
     */
    protected MusicApplication mApplication;
    /**
     * Filled by putAsyncTask and emptied only by clearAsyncTask, which onDestroy calls; it is
     * never pruned, so finished tasks stay in the list until then.
     */
    protected List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();
    /**
     * Filled by putNetworkTask; each entry has its listener detached and is cancelled in
     * onDestroy.
     */
    protected List<RoboSpiceInstance> mNetworkRequests = new ArrayList<>();


    /**
     * These three values are read from the default display once in onCreate and are not refreshed
     * anywhere in this class.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected float mDensity;
    /**
     * Subclasses assign this; it may stay null, and onDestroy releases it only when non-null.
     */
    protected T presenter;
    /**
     * Created in onCreate, so showLoadingDialog and dismissLoadingDialog must not be called before
     * onCreate has run.
     */
    protected ProgressDialog mLoadingDialog;
    /**
     * Created lazily on the first registerReceiver call and then reused; onDestroy unregisters it
     * only when non-null.
     */
    private BaseActivity<T>.InternalReceiver internalReceiver;
    protected Context context;
    /**
     * Tracks the loading dialog only: set true by showLoadingDialog and false by
     * dismissLoadingDialog.
     */
    private boolean DialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicApplication.shareInstance().init(null, this);
        this.mApplication = (MusicApplication) getApplication();
        // One dialog per activity, reused by every showLoadingDialog call.
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setCancelable(true);
        // Reads the caller id from the launch intent before any other state is set up.
        this.initialize();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        this.mScreenWidth = metric.widthPixels;
        this.mScreenHeight = metric.heightPixels;
        this.mDensity = metric.density;

        try {
            // Checking isStarted first avoids starting the shared manager a second time when
            // another activity already started it; any exception is swallowed so onCreate still
            // completes.
            if (!RoboSpiceManager.getInstance().spiceManager.isStarted()) {
                RoboSpiceManager.getInstance().spiceManager.start(this);
            }
        } catch (Exception e) {

        }
        context = this;
    }

    private void initialize() {
        Intent intent = getIntent();
        // lastActivity stays null when the launching intent carries no activityId extra.
        if (intent.hasExtra(KEY_ACTIVITY_ID)) {
            this.lastActivity = intent.getStringExtra(KEY_ACTIVITY_ID);
        }
    }

    protected int getScreenHeight() {
        // The content view only has a height after layout, so calling this before the first layout
        // pass yields 0 minus the status bar, a negative number.
        int contentViewHeight = findViewById(android.R.id.content).getHeight();
        if (MusicApplication.shareInstance().getSDKVersion() < android.os.Build.VERSION_CODES.KITKAT) {
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
        // Example: a content height of 1800 px with a 72 px status bar returns 1728.
        contentViewHeight -= config.getStatusBarHeight();
        return contentViewHeight;
    }

    @Override
    protected void onDestroy() {
        // Tasks and network requests are cancelled before super.onDestroy, so their work is
        // stopped while the activity still exists.
        this.clearAsyncTask();
        clearNetworkTask();

        dismissLoadingDialog();
        if (presenter != null) {
            presenter.release();
        }
        super.onDestroy();

        if (internalReceiver != null) {
            unregisterReceiver(internalReceiver);
        }
    }

    protected abstract void initViews();

    protected abstract void initEvents();

    protected String lastActivity;

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume under the same page name, so each visible period is
        // recorded as one page view.
        MobclickAgent.onPageEnd("ychmusic");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ychmusic");
    }

    @Override
    public void putAsyncTask(AsyncTask asyncTask) {
        // No duplicate or null check; the same task can be added twice, and clearAsyncTask skips
        // nulls.
        this.mAsyncTasks.add(asyncTask);
    }

    protected void clearAsyncTask() {
        Iterator<AsyncTask> iter = mAsyncTasks.iterator();
        while (iter.hasNext()) {
            AsyncTask task = iter.next();
            // Null or already cancelled tasks are skipped; cancel(true) also interrupts a task
            // whose doInBackground is still running.
            if (task != null && !task.isCancelled()) {
                task.cancel(true);
            }
        }
        // Clearing after cancelling drops the references so the tasks can be collected.
        mAsyncTasks.clear();
    }

    public void putNetworkTask(RoboSpiceInstance request) {
        this.mNetworkRequests.add(request);
    }

    protected void clearNetworkTask() {
        Iterator<RoboSpiceInstance> iter = mNetworkRequests.iterator();
        while (iter.hasNext()) {
            RoboSpiceInstance task = iter.next();
            if (task != null) {
                // setNullListener is called before cancel on each non-null request.
                task.setNullListener();
                task.cancel();
            }
        }
        mNetworkRequests.clear();
    }

    @Override
    public void showLoadingDialog(String message) {
        setDialogShowing(true);
        if (message != null) {
            // Because the dialog is reused, passing null clears the text left by an earlier call.
            mLoadingDialog.setMessage(message);
        } else {
            mLoadingDialog.setMessage(null);
        }
        // Back can cancel the dialog but an outside touch cannot; a back cancel does not reset the
        // flag, so isDialogShowing stays true until dismissLoadingDialog runs.
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    @Override
    public void dismissLoadingDialog() {
        setDialogShowing(false);
        // Calling this when nothing is shown is harmless, which is why onDestroy can call it
        // unconditionally.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public void showShortToast(int resId) {
        // An id that does not name a string resource makes getString throw
        // Resources.NotFoundException.
        this.showShortToast(this.getString(resId));
    }

    public void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(int resId) {
        this.showLongToast(this.getString(resId));
    }

    public void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCustomToast(int resId) {
        // Behaves like showShortToast; Toast resolves the resource id itself.
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showCustomToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }


    protected void showLogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    protected void showLogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 不带参数的启动Activity
     */
    protected void startActivity(Class<?> cls) {
        startActivity(cls, null);
    }

    protected void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        // Builds an explicit intent for the class inside this app; the bundle's extras are copied
        // only when it is non-null.
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void startActivity(String action) {
        startActivity(action, null);
    }

    protected void startActivity(String action, Bundle bundle) {
        Intent intent = new Intent();
        // Builds an implicit intent by action; if no activity handles it, startActivity throws
        // ActivityNotFoundException.
        intent.setAction(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void showAlertDialog(String title, String message) {
        // Shows a ConfirmDialog whose single button has a null listener.
        showSingleButtonDialog(title, message, null);
    }

    public void showSingleButtonDialog(String title, String message, CustomDialogInterface listener) {
        ConfirmDialog.Builder dlgBuilder = new ConfirmDialog.Builder(this);
        dlgBuilder.setTitle(title);
        dlgBuilder.setContent(message);
        // The button label is fixed here; the static overload with clickMsg lets callers choose
        // it.
        dlgBuilder.setSingleButton("确定", listener);
        ConfirmDialog dialog = dlgBuilder.create();
        dialog.show();
    }

    /**
     * Static so code that is not a BaseActivity can show the same dialog with any Context.
     */
    public static void showSingleButtonDialog(Context context, String title, String message, CustomDialogInterface listener) {
        ConfirmDialog.Builder dlgBuilder = new ConfirmDialog.Builder(context);
        dlgBuilder.setTitle(title);
        dlgBuilder.setContent(message);
        dlgBuilder.setSingleButton("确定", listener);
        ConfirmDialog dialog = dlgBuilder.create();
        dialog.show();
    }

    public static void showSingleButtonDialog(Context context, String title, String message, String clickMsg, CustomDialogInterface listener) {
        ConfirmDialog.Builder dlgBuilder = new ConfirmDialog.Builder(context);
        dlgBuilder.setTitle(title);
        dlgBuilder.setContent(message);
        dlgBuilder.setSingleButton(clickMsg, listener);
        ConfirmDialog dialog = dlgBuilder.create();
        dialog.show();
    }

    public static void showDoubleButtonDialog(Context context, String title, String message, String clickMsg, String cancelMsg, CustomDialogInterface listener) {
        ConfirmDialog.Builder dlgBuilder = new ConfirmDialog.Builder(context);
        dlgBuilder.setTitle(title);
        dlgBuilder.setContent(message);
        // The confirm button gets the listener; the cancel button gets only a label, with no
        // listener passed.
        dlgBuilder.setSingleButton(clickMsg, listener);
        dlgBuilder.setCancelButton(cancelMsg);
        ConfirmDialog dialog = dlgBuilder.create();
        dialog.show();
    }

    @Override
    public void showAlertDialog(final String title, final String message, final OnEnsureListener li) {
        // Uses DialogCreator rather than ConfirmDialog; the ensure callback receives the user's
        // choice.
        DialogCreator mDialogCreator = new DialogCreator(this, title, message);
        mDialogCreator.setOnEnsureListener(li);
        mDialogCreator.showDialog();
    }

    public void showAlertDialog(final String title, final String message, final String positiveMsg, final OnEnsureListener li) {
        DialogCreator mDialogCreator = new DialogCreator(this, title, message);
        mDialogCreator.setOnEnsureListener(li);
        mDialogCreator.setEnsureButtonText(positiveMsg);
        mDialogCreator.showDialog();
    }

    public void showAlertDialog(final String title, final String message, final String positiveMsg, final String cancelMsg, final OnEnsureListener li) {
        DialogCreator mDialogCreator = new DialogCreator(this, title, message);
        mDialogCreator.setOnEnsureListener(li);
        mDialogCreator.setEnsureButtonText(positiveMsg);
        mDialogCreator.setCanelButtonText(cancelMsg);
        mDialogCreator.showDialog();
    }

    protected void defaultFinish() {
        // Calls Activity.finish directly, bypassing any finish override a subclass declares.
        super.finish();
    }

    public boolean checkeDeviceHelper() {
        // Returns true unconditionally.
        return true;
    }

    public void launchCCP() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity already exists in the task, the activities above it are
        // finished and it is brought to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public static final int TONE_LENGTH_MS = 200;
    /**
     * The same constant opens the receiver's filter and selects its exit branch.
     */
    public static final String INTETN_ACTION_EXIT_CCP_DEMO = "exit_demo";

    /**
     * A null array registers nothing. An empty array still registers the four built-in actions.
     * Kicked-off and invalid-proxy actions reach the receiver only if passed in. Only senders that
     * hold RECEIVE_MSG (this app, a signature permission) reach it.
     */
    protected final void registerReceiver(String[] IntentFilterAction) {
        if (IntentFilterAction == null) {
            return;
        }

        IntentFilter intentfilter = new IntentFilter(INTETN_ACTION_EXIT_CCP_DEMO);
        intentfilter.addAction("com.almefen.demo.INTENT_CONNECT_CCP");
        intentfilter.addAction("com.almefen.demo.INTENT_DISCONNECT_CCP");
        intentfilter.addAction("NOTIFICATION_PICUTRE_MESSAGE");
        for (String action : IntentFilterAction) {
            intentfilter.addAction(action);
        }
        if (internalReceiver == null) {
            internalReceiver = new InternalReceiver();
        }
        // A null scheduler makes onReceive run on the main thread, so the receiver can show
        // dialogs and finish the activity directly.
        registerReceiver(internalReceiver, intentfilter, com.zennerel.app.Zither.Manifest.permission.RECEIVE_MSG, null);
    }

    /**
     * Subclass hook with an empty default; it gets only intents with a non-empty action that is
     * neither the exit action nor one of the two session-loss actions.
     */
    protected void onReceiveBroadcast(Intent intent) {

    }

    protected void handleNotifyMessage(Message paramMessage) {

    }

    /**
     * grid0 of 0 picks a list layout; any other value picks a grid with one column per icon, so
     * four icons give four columns, and a null icon array throws in grid mode.
     */
    public void showDialog(int[] itemIcons, String[] itemNames, int grid0, DialogPlus.Gravity gravity, int headerRes, int footerRes, OnItemClickListener itemListener) {
        Holder holder = null;
        boolean grid = false;
        OnClickListener clickListener = null;
        switch (grid0) {
            case 0:
                holder = new ListHolder();
                grid = false;
                break;
            case 1:
            default:
                holder = new GridHolder(itemIcons.length);
                grid = true;
                break;
        }
        // Both listeners are empty no-ops.
        OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
            }
        };
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
            }
        };
        // The grid flag tells the adapter which item layout to build.
        SimpleAdapter adapter = new SimpleAdapter(this, grid, itemIcons, itemNames);
        // A headerRes or footerRes of 0 or less leaves that part out, as handled in
        // showCompleteDialog.
        showCompleteDialog(headerRes, footerRes, holder, gravity, adapter, clickListener, itemListener, dismissListener, cancelListener);
    }

    @Override
    public void showDialog(int[] itemIcons, String[] itemNames, int grid0, DialogPlus.Gravity gravity, boolean showHeader, boolean showFooter, OnItemClickListener clickListener) {
        Holder holder = null;
        boolean grid = false;
        OnClickListener onClickListener = null;
        switch (grid0) {
            case 0:
                holder = new ListHolder();
                grid = false;
                break;
            case 1:
            default:
                holder = new GridHolder(itemIcons.length);
                grid = true;
                break;
        }

        OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
            }
        };
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
            }
        };
        SimpleAdapter adapter = new SimpleAdapter(this, grid, itemIcons, itemNames);
        // The two flags choose among four builders, with the fixed header and footer layouts in
        // place of caller-supplied ones.
        if (showHeader && showFooter) {
            showCompleteDialog(R.layout.header, R.layout.footer, holder, gravity, adapter, onClickListener, clickListener, dismissListener, cancelListener);
        } else if (showHeader && !showFooter) {
            showNoFooterDialog(R.layout.header, holder, gravity, adapter, onClickListener, clickListener, dismissListener, cancelListener);
        } else if (!showHeader && showFooter) {
            showNoHeaderDialog(R.layout.footer, holder, gravity, adapter, onClickListener, clickListener, dismissListener, cancelListener);
        } else {
            // This path takes no OnClickListener, so only item clicks are reported.
            showOnlyContentDialog(holder, gravity, adapter, clickListener, dismissListener, cancelListener);
        }
    }

    /**
     * 创建DialogPlus 有头部布局和底部布局
     */
    public void showCompleteDialog(int headerRes, int footerRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener onClickListener, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        // All variants are cancelable and take the holder, gravity and adapter from the caller.
        DialogPlus.Builder builder = new DialogPlus.Builder(this)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(onClickListener)
                .setOnItemClickListener(clickListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener);
        // Valid resource ids are positive, so 0 or a negative value means no header; the same
        // applies to the footer below.
        if (headerRes > 0) {
            builder.setHeader(headerRes);
        }
        if (footerRes > 0) {
            builder.setFooter(footerRes);
        }
        final DialogPlus dialog = builder.create();
        dialog.show();
    }

    /**
     * 只有顶部布局
     */
    private void showNoFooterDialog(int headerRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener onClickListener, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        // The header is set without checking headerRes, so it must be a valid layout id.
        final DialogPlus dialog = new DialogPlus.Builder(this)
                .setContentHolder(holder)
                .setHeader(headerRes)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(onClickListener)
                .setOnItemClickListener(clickListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * 只有底部布局
     */
    public void showNoHeaderDialog(int footerRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener onClickListener, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        // The footer is set without checking footerRes, so it must be a valid layout id.
        final DialogPlus dialog = new DialogPlus.Builder(this)
                .setContentHolder(holder)
                .setFooter(footerRes)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnClickListener(onClickListener)
                .setOnItemClickListener(clickListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * 只需要内容布局 没有顶部布局,和底部布局
     */

    public void showOnlyContentDialog(Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        DialogPlus dialog = new DialogPlus.Builder(this)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnItemClickListener(clickListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    protected boolean checkPhone() {
        return checkPhone("还没有绑定手机哦");
    }

    protected boolean checkPhone(String content) {
        boolean isNumExist = true;
        // A null or empty phone number counts as missing; the dialog is asynchronous, so false is
        // returned before the user chooses, and true is returned with no dialog when a number
        // exists.
        if (TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum())) {
            isNumExist = false;
            // Captured as final for use inside the anonymous listener.
            final Activity activity = this;
            DialogCreator mDialogCreator = new DialogCreator(this, "提示", content);
            mDialogCreator.setOnEnsureListener(new OnEnsureListener() {
                @Override
                public void ensure(boolean isConfirm) {
                    if (isConfirm) {
                        // Only confirmation opens the bind screen; declining just closes the
                        // dialog.
                        activity.startActivity(new Intent(activity, PFBindPhoneActivity.class));
                    }
                }
            });
            mDialogCreator.setEnsureButtonText("绑定");
            mDialogCreator.showDialog();
        }
        return isNumExist;
    }

    /**
     * Returns false right after launching the phone login screen when no user is logged in, and
     * true with no side effects otherwise.
     */
    public static boolean checkLogin(String content, Activity activity) {
        boolean isLogined = true;
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            isLogined = false;
            activity.startActivity(new Intent(activity, PFPhoneLoginActivity.class));
        }
        return isLogined;
    }

    /**
     * Static form of the instance checkPhone for callers that are not BaseActivity subclasses.
     */
    public static boolean checkPhone(String content, final Activity activity) {
        boolean isNumExist = true;
        if (TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum())) {
            isNumExist = false;
            DialogCreator mDialogCreator = new DialogCreator(activity, "提示", content);
            mDialogCreator.setOnEnsureListener(new OnEnsureListener() {
                @Override
                public void ensure(boolean isConfirm) {
                    if (isConfirm) {
                        activity.startActivity(new Intent(activity, PFBindPhoneActivity.class));
                    }
                }
            });
            mDialogCreator.setEnsureButtonText("绑定");
            mDialogCreator.showDialog();
        }
        return isNumExist;
    }

    /**
     * Non-static so that it can call finish and launchCCP on the enclosing activity.
     */
    class InternalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Both session-loss actions share one dialog and differ only in the message.
            if ("com.almefen.demo.INTENT_KICKEDOFF".equals(intent.getAction()) || "com.almefen.demo.INTENT_INVALIDPROXY".equals(intent.getAction())) {
                String message = "您的账号在其他地方已经登录";
                if ("com.almefen.demo.INTENT_INVALIDPROXY".equals(intent.getAction())) {
                    message = "无效的代理,与云通讯服务器断开";
                }

                // The dialog has a positive button only; pressing it dismisses the dialog, calls
                // exitCCPDemo and relaunches MainActivity through launchCCP.
                Dialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle("掉线").setMessage(message).setPositiveButton("重连", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        CCPUtil.exitCCPDemo();
                        launchCCP();
                    }
                }).create();
                dialog.show();

            } else if (intent != null && INTETN_ACTION_EXIT_CCP_DEMO.equals(intent.getAction())) {
                // exitCCPDemo runs before this activity finishes.
                CCPUtil.exitCCPDemo();
                BaseActivity.this.finish();
            } else if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            } else {
                // Reached by the connect, disconnect and picture-notification actions and by any
                // action the caller passed in.
                onReceiveBroadcast(intent);
            }
        }
    }

    /**
     * Reflects only the show and dismiss calls made through this class.
     */
    public boolean isDialogShowing() {
        return DialogShowing;
    }

    public void setDialogShowing(boolean dialogShowing) {
        DialogShowing = dialogShowing;
    }
}
