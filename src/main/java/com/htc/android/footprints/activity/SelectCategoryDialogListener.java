/*
 * Category picker handler: the clicked index selects an entry from the activity's categories list,
 * whose keyword goes on the footprint, whose name labels the category button, and whose index is
 * kept as categoryIndex.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.vo.Category;

class SelectCategoryDialogListener implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    SelectCategoryDialogListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Category c = activity.categories.get(which);
        activity.mFootprint.mCategory = c.mKeyword;
        activity.categoryButton.setText(c.mName);
        activity.categoryIndex = which;
        dialog.dismiss();
    }
}
