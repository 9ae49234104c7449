/*
 * Declares the UI and task operations that BaseActivity implements (loading dialog, toasts,
 * alerts, AsyncTask tracking and the DialogPlus item menu), so callers can use an activity through
 * this type without the concrete class.
 */
package com.jalritec.ychmusic;

import android.os.AsyncTask;

import com.jalritec.menu.OnEnsureListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

public interface IBaseActivity {
    void showLoadingDialog(String message);
    void dismissLoadingDialog();
    void showCustomToast(int resId);
    void showCustomToast(String text);
    void showAlertDialog(String title, String message);
    void showAlertDialog(String title, String message, OnEnsureListener li);
    void putAsyncTask(AsyncTask asyncTask);
    void showDialog(int[] itemIcons, String[] itemNames, int grid0, DialogPlus.Gravity gravity, boolean showHeader, boolean showFooter, OnItemClickListener clickListener);
}
