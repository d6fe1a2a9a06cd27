package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class SortModeDialogListener implements DialogInterface.OnClickListener {
    final ListModeActivity listModeActivity;
    SortModeDialogListener(final ListModeActivity activity){
        listModeActivity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case 0:
                listModeActivity.sortMode = 0;
                break;
            case 1:
                listModeActivity.sortMode = 1;
                break;
         }
         
         // The constraint is "<category keyword>,<sort mode>". The requery is skipped without a
         // filter, but the choice is still saved.
         if(listModeActivity.mFilter!=null){
             listModeActivity.mFilter.filter(listModeActivity.curCategory.mKeyword+","+listModeActivity.getSortMode() );
         }
         
         // Mode 0 is a private preferences file; "pref_sort" keeps the chosen sort. commit writes
         // synchronously before the dialog closes.
         SharedPreferences pref = listModeActivity.getSharedPreferences("FootprintsSetting", 0);
         SharedPreferences.Editor editor = pref.edit();
         editor.putInt("pref_sort", listModeActivity.sortMode);
         editor.commit();
         
         dialog.dismiss();

    }   
}
