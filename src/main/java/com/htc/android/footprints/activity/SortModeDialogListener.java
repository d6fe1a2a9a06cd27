/*
 * Applies a sort choice to ListModeActivity: it sets sortMode, reruns the activity's filter, saves
 * the mode under "pref_sort", and dismisses the dialog.
 */
package com.htc.android.footprints.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.htc.android.footprints.utils.FootprintConstant;

class SortModeDialogListener implements DialogInterface.OnClickListener {
    final ListModeActivity listModeActivity;
    SortModeDialogListener(final ListModeActivity activity){
        listModeActivity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // which is compared directly with the SORT_MODE constants, so the dialog's item order must
        // match their values; other positions leave sortMode unchanged.
        switch (which) {
            case FootprintConstant.SORT_MODE_NAME:
                listModeActivity.sortMode = FootprintConstant.SORT_MODE_NAME;
                break;
            case FootprintConstant.SORT_MODE_DATE:
                listModeActivity.sortMode = FootprintConstant.SORT_MODE_DATE;
                break;
         }
         
         // With no filter yet, the choice is only saved. Otherwise the constraint packs the
         // current category keyword and getSortMode() into one comma-separated string.
         if(listModeActivity.mFilter!=null){
             listModeActivity.mFilter.filter(listModeActivity.curCategory.mKeyword+","+listModeActivity.getSortMode() );
         }
         
         // "pref_sort" keeps the chosen sort. commit writes
         // synchronously before the dialog closes.
         SharedPreferences pref = listModeActivity.getSharedPreferences(FootprintConstant.PREF_NAME, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = pref.edit();
         editor.putInt("pref_sort", listModeActivity.sortMode);
         editor.commit();
         
         dialog.dismiss();

    }   
}
