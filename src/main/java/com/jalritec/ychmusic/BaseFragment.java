/*
 * Gives the app's fragments a shared lifecycle frame: onAttach records the host, onActivityCreated
 * runs the three setup hooks, and onDestroy tears down what the fragment registered. Async tasks
 * and RoboSpice requests are held in two lists until onDestroy, which cancels them and empties the
 * lists, then closes the loading dialog and releases the presenter. The DialogPlus helpers all go
 * through newDialogBuilder, and showDialog picks one of the four variants from its header and
 * footer flags. The loading dialog and the toasts do nothing while getActivity is null.
 */
package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.jalritec.common.SimpleAdapter;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.ychmusic.dialog.ConfirmDialog;
import com.jalritec.ychmusic.presenter.BasePresenter;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the app's fragments, the fragment side of BaseActivity: a presenter of type T, a
 * loading dialog, toasts and dialogs on the host activity, and async tasks and network requests
 * that are cancelled when the fragment is destroyed. Subclasses return their layout from
 * onCreateView; initViews, initEvents and init then run in that order in onActivityCreated.
 */
public abstract class BaseFragment<T extends BasePresenter> extends Fragment implements IBaseActivity {

    /** The host activity, set in onAttach. */
    protected Activity mActivity;
    /** The host activity as a Context, set in onAttach. */
    protected Context mContext;
    /**
     * Created by the subclass; onDestroy calls its release only when it has been set.
     */
    protected T presenter;
    /**
     * Created on the first showLoadingDialog and reused afterwards, so repeated calls change the
     * message of one dialog instead of stacking new ones.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Filled by putAsyncTask; finished tasks stay listed until onDestroy cancels and removes them.
     */
    private List<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();
    /**
     * Filled by putNetworkTask and emptied the same way in onDestroy.
     */
    private List<RoboSpiceInstance> mNetworkRequests = new ArrayList<RoboSpiceInstance>();

    @Override
    public void onAttach(Context context) {
        // Set first, so a subclass's onAttach(Activity), called from super, can use them.
        mActivity = getActivity();
        // Falls back to the passed context when getActivity gives null.
        mContext = mActivity != null ? mActivity : context;
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by now, since onActivityCreated follows onCreateView, so initViews can
        // use findViewById; initEvents comes second because it works on those views.
        initViews();
        initEvents();
        init();
    }

    @Override
    public void onDestroy() {
        clearAsyncTask();
        clearNetworkTask();
        dismissLoadingDialog();
        if (presenter != null) {
            // presenter stays null when a subclass never creates one, hence the check.
            presenter.release();
        }
        super.onDestroy();
    }

    /** Looks up views in the layout returned by onCreateView. */
    protected abstract void initViews();

    /** Sets listeners and adapters on the views found in initViews. */
    protected abstract void initEvents();

    /** Starts the fragment's work (presenter, receivers, first load). */
    protected abstract void init();

    /** A view of this fragment's layout, or null before onCreateView has returned one. */
    public View findViewById(int id) {
        View root = getView();
        // getView is also null once the view has been destroyed, so callers must handle null.
        return root == null ? null : root.findViewById(id);
    }

    protected void startActivity(Class<?> cls) {
        // Starts an activity by class alone, with no extras.
        startActivity(new Intent(getActivity(), cls));
    }

    @Override
    public void putAsyncTask(AsyncTask asyncTask) {
        mAsyncTasks.add(asyncTask);
    }

    private void clearAsyncTask() {
        for (AsyncTask task : mAsyncTasks) {
            if (task != null && !task.isCancelled()) {
                // Already cancelled tasks are skipped; cancel(true) may interrupt a task whose
                // background work is running.
                task.cancel(true);
            }
        }
        // Emptied after the loop, since removing inside the for-each would throw
        // ConcurrentModificationException.
        mAsyncTasks.clear();
    }

    public void putNetworkTask(RoboSpiceInstance request) {
        mNetworkRequests.add(request);
    }

    private void clearNetworkTask() {
        for (RoboSpiceInstance request : mNetworkRequests) {
            if (request != null) {
                // The listener is reset before the request is cancelled.
                request.setNullListener();
                request.cancel();
            }
        }
        mNetworkRequests.clear();
    }

    @Override
    public void showLoadingDialog(String message) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(activity);
        }
        mLoadingDialog.setMessage(message);
        // Back closes the dialog, a touch outside it does not.
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    @Override
    public void dismissLoadingDialog() {
        // The checks let onDestroy call this when no dialog was ever shown or it is already gone.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void showCustomToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showCustomToast(String text) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showAlertDialog(String title, String message) {
        // A one-button ConfirmDialog; the overload with an OnEnsureListener below uses
        // DialogCreator instead.
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setContent(message);
        builder.setSingleButton("确定", null);
        builder.create().show();
    }

    @Override
    public void showAlertDialog(String title, String message, OnEnsureListener li) {
        DialogCreator creator = new DialogCreator(getActivity(), title, message);
        creator.setOnEnsureListener(li);
        creator.showDialog();
    }

    /**
     * grid0 0 gives a list, any other value a grid with one column per icon. The header and
     * footer flags pick R.layout.header and R.layout.footer.
     */
    @Override
    public void showDialog(int[] itemIcons, String[] itemNames, int grid0, DialogPlus.Gravity gravity, boolean showHeader, boolean showFooter, OnItemClickListener clickListener) {
        Holder holder;
        boolean grid;
        // The grid flag is set in the same branch as the holder and is handed to SimpleAdapter, so
        // the adapter's layout style matches the holder.
        if (grid0 == 0) {
            holder = new ListHolder();
            grid = false;
        } else {
            // itemIcons must not be null on this path, since its length sets the column count.
            holder = new GridHolder(itemIcons.length);
            grid = true;
        }
        // Both listeners are empty, so callers of showDialog get no dismiss or cancel callback.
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
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), grid, itemIcons, itemNames);
        // The four branches cover every pair of flags: both, header only, footer only, neither;
        // none of them passes a view click listener.
        if (showHeader && showFooter) {
            showCompleteDialog(R.layout.header, R.layout.footer, holder, gravity, adapter, null, clickListener, dismissListener, cancelListener);
        } else if (showHeader) {
            showNoFooterDialog(R.layout.header, holder, gravity, adapter, null, clickListener, dismissListener, cancelListener);
        } else if (showFooter) {
            showNoHeaderDialog(R.layout.footer, holder, gravity, adapter, null, clickListener, dismissListener, cancelListener);
        } else {
            showOnlyContentDialog(holder, gravity, adapter, clickListener, dismissListener, cancelListener);
        }
    }

    /** A DialogPlus with header and footer layouts; a res of 0 or below omits that part. */
    public void showCompleteDialog(int headerRes, int footerRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener onClickListener, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        DialogPlus.Builder builder = newDialogBuilder(holder, gravity, adapter, clickListener, dismissListener, cancelListener)
                .setOnClickListener(onClickListener);
        if (headerRes > 0) {
            builder.setHeader(headerRes);
        }
        if (footerRes > 0) {
            builder.setFooter(footerRes);
        }
        builder.create().show();
    }

    /** A DialogPlus with a header layout only. */
    protected void showNoFooterDialog(int headerRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener onClickListener, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        // Unlike showCompleteDialog, the header id is passed on without the positive check.
        newDialogBuilder(holder, gravity, adapter, clickListener, dismissListener, cancelListener)
                .setHeader(headerRes)
                .setOnClickListener(onClickListener)
                .create().show();
    }

    /** A DialogPlus with a footer layout only. */
    public void showNoHeaderDialog(int footerRes, Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnClickListener onClickListener, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        newDialogBuilder(holder, gravity, adapter, clickListener, dismissListener, cancelListener)
                .setFooter(footerRes)
                .setOnClickListener(onClickListener)
                .create().show();
    }

    /** A DialogPlus with the content only. */
    public void showOnlyContentDialog(Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        newDialogBuilder(holder, gravity, adapter, clickListener, dismissListener, cancelListener)
                .create().show();
    }

    private DialogPlus.Builder newDialogBuilder(Holder holder, DialogPlus.Gravity gravity, BaseAdapter adapter, OnItemClickListener clickListener, OnDismissListener dismissListener, OnCancelListener cancelListener) {
        // getActivity supplies the context, so the dialog belongs to the host activity's window.
        return new DialogPlus.Builder(getActivity())
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(gravity)
                .setAdapter(adapter)
                .setOnItemClickListener(clickListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener);
    }
}
