/*
 * View contract through which a list of stored QupuLocal entries reaches a screen.
 */
package com.jalritec.ychmusic.activity3.soupu;

import com.jalritec.model.QupuLocal;
import com.jalritec.ychmusic.IBaseActivity;

import java.util.List;

public interface IQupuListActivity extends IBaseActivity {
    void onFreshData(List<QupuLocal> list);
}
