/*
 * Builds the app's alert dialogs, most as one builder chain that sets a title, an alert or menu
 * icon, a message and buttons, and leaves the action to a caller's listener or a small inline
 * handler. The export dialogs work as a pair. prepareExportProgressDialog gives an ExportDialog
 * cancel and end listeners that tell the ExportFacade to cancel or finish. On success it also
 * records the KMZ file and shows the success dialog by id. prepareExportSuccessDialog then reads
 * that recorded file for its message and its send button, so it relies on that success path having
 * run first.
 */
package com.htc.android.footprints.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.htc.android.footprints.R;
import com.htc.android.footprints.activity.ListModeActivity;
import com.htc.android.footprints.export.ExportFacade;
import com.htc.android.footprints.imports.ImportFacade;
import com.htc.android.footprints.kml.KMLUtil;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.vo.Footprint;
import com.htc.widget.HtcAlertDialog;

import java.io.File;

public class DialogFactory {

	public static HtcAlertDialog getWirelessDisabledDialog(final Context context) {
		return new HtcAlertDialog.Builder(context)

		.setTitle(R.string.text_connect_fail).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.text_require_data_connection)

				.setPositiveButton(R.string.text_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// The dialog is dismissed first, then the wireless settings screen is
						// opened from the given context so the user can turn on a data connection.
						Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						dialog.dismiss();
						context.startActivity(i);

					}
				})

				.setNegativeButton(R.string.text_cancel, null).create();

	}

	public static HtcAlertDialog getWarningDialog(final Context context) {
		return new HtcAlertDialog.Builder(context).setTitle(R.string.text_title_warning)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.text_message_warning)
				.setNeutralButton(R.string.text_close, null).create();
	}

	public static HtcAlertDialog getNoInternalStorageDialog(final Context context) {
		return new HtcAlertDialog.Builder(context).setTitle(R.string.text_no_internal_storage_dialog)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.text_no_internal_stroage_content)
				.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					// OK finishes the hosting activity, so the context passed in must be an
					// Activity or the cast throws ClassCastException.
					public void onClick(DialogInterface dialog, int whichButton) {
						((Activity) context).finish();
						dialog.dismiss();
					}
				}).create();
	}

	public static HtcAlertDialog getLocationPickerNotFoundDialog(final Context context) {
		return new HtcAlertDialog.Builder(context).setTitle(R.string.text_caption_locationpicker)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.text_install_locationpicker)
				.setNeutralButton(R.string.button_ok, null).create();
	}

	public static HtcAlertDialog getPhotoPickerNotFoundDialog(final Context context) {
		return new HtcAlertDialog.Builder(context).setTitle(R.string.errorDialogTitle)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.photoPickerNotFoundText)
				.setNeutralButton(R.string.button_ok, null).create();
	}

	public static HtcAlertDialog getFilePickerNotFoundDialog(final Context context) {
		return new HtcAlertDialog.Builder(context).setTitle(R.string.text_caption_filepicker)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.text_install_filepicker)
				.setNeutralButton(R.string.button_ok, null).create();
	}

	public static HtcAlertDialog getSetAsFootprintsNotFoundDialog(final Context context) {
		// The title and the message use the same string resource.
		return new HtcAlertDialog.Builder(context).setTitle(R.string.text_no_set_as_footprint)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.text_no_set_as_footprint)
				.setNeutralButton(R.string.button_ok, null).create();
	}

	/**
	 * Items come from the import_item string array, and the listener gets the tapped index as
	 * whichButton, so its cases must follow that array's order.
	 */
	public static HtcAlertDialog getImportTypeDialog(final Context context, DialogInterface.OnClickListener listener) {
		return new HtcAlertDialog.Builder(context).setTitle(R.string.text_import)
				.setIcon(R.drawable.ic_dialog_menu_generic)
				.setItems(context.getResources().getStringArray(R.array.import_item), listener).create();
	}

	public static Dialog getSingleExportDialog(final Activity context, final Footprint selectedFootprint,
			DialogInterface.OnClickListener listener) {
		// The message names the file the export will write: the footprint's name, or an empty
		// string when none is selected, goes through getSingleExportedFileName and
		// KMLUtil.getOutputFile and fills the msg_export_to format. OK runs the caller's listener.
		return new HtcAlertDialog.Builder(context)
				.setTitle(R.string.text_export)
				.setIcon(R.drawable.ic_dialog_menu_generic)
				.setMessage(
						String.format(context.getString(R.string.msg_export_to),
								KMLUtil.getOutputFile(FootprintUtils.getSingleExportedFileName(context,
										selectedFootprint == null ? "" : selectedFootprint.mName)))).setPositiveButton(
						R.string.button_ok, listener).setNegativeButton(R.string.text_cancel, null).create();
	}

	public static Dialog getExportDialog(final Context context) {
		// The message starts empty and neither button has a handler here.
		return new HtcAlertDialog.Builder(context).setTitle(R.string.text_export)
				.setIcon(R.drawable.ic_dialog_menu_generic).setMessage("")
				.setPositiveButton(R.string.button_ok, null).setNegativeButton(R.string.text_cancel, null).create();
	}

	public static void prepareExportProgressDialog(final ExportDialog exportDialog, final ExportFacade exportFacade,
			final int successDialogId) {
		// Cancelling tells the facade to stop, passing the dialog's owner activity; a null facade
		// makes cancel a no-op.
		exportDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (exportFacade != null)
					exportFacade.cancel(exportDialog.getOwnerActivity());
			}
		});
		exportDialog.setOnEndListener(new ExportDialog.OnEndListener() {
			// A failure only dismisses the dialog and finishes the facade; no error is shown from
			// here.
			public void onFail(Throwable e) {
				exportDialog.dismiss();
				if (exportFacade != null)
					exportFacade.finish(exportDialog.getOwnerActivity());
			}

			// The facade is finished before the KMZ path is stored, and the stored path is what
			// prepareExportSuccessDialog reads when successDialogId is shown.
			public void onSuccess(File kmzPath) {
				exportDialog.dismiss();
				Activity activity = exportDialog.getOwnerActivity();
				if (exportFacade != null) {
					exportFacade.finish(activity);
					exportFacade.setLastExportKMZ(kmzPath);
				}
				// showDialog makes the activity create and prepare the dialog registered under
				// successDialogId.
				activity.showDialog(successDialogId);
			}
		});
	}

	public static Dialog getExportProgressDialog(final Activity activity) {
		// Built without listeners; prepareExportProgressDialog attaches them.
		return new ExportDialog(activity);
	}

	public static void prepareExportSuccessDialog(HtcAlertDialog dialog, ExportFacade exportFacade) {
		// Needs a file already recorded by the progress dialog's onSuccess.
		File lastExportKMZ = exportFacade.getLastExportKMZ();
		final Uri fileURI = Uri.fromFile(lastExportKMZ);
		final Activity activity = dialog.getOwnerActivity();
		// Only the file name goes into the message; for example, a path ending in trip.kmz shows
		// trip.kmz.
		dialog.setMessage(String.format(activity.getString(R.string.msg_export_successfully), lastExportKMZ.getName()));
		// Replaces the placeholder send button from getExportSuccessDialog. The URI and activity
		// are captured at prepare time, so each prepare shares the latest export.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.text_send_to), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				// A KMZ file is a zip archive, so it is offered under the zip MIME type to any app
				// that accepts such a stream.
				intent.setType("application/zip");
				intent.putExtra(Intent.EXTRA_STREAM, fileURI);
				intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.text_footprints));
				activity.startActivity(intent);
			}
		});
	}

	public static Dialog getExportSuccessDialog(final Activity context) {
		// The empty message and the send button without a handler are placeholders that
		// prepareExportSuccessDialog fills before the dialog is shown.
		return new HtcAlertDialog.Builder(context).setIcon(R.drawable.ic_dialog_menu_generic)
				.setTitle(context.getString(R.string.text_caption_export)).setMessage("")
				.setNeutralButton(R.string.button_ok, null).setNegativeButton(R.string.text_send_to, null).create();
	}

	public static Dialog getDeleteDialog(final Activity context, Footprint f, DialogInterface.OnClickListener listener) {
		// f must be non-null; its name fills the text_delete_footprint_for_name format, and OK
		// runs the caller's listener.
		return new HtcAlertDialog.Builder(context)
				.setTitle(context.getString(R.string.text_delete_caption))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(
						String.format(context.getString(R.string.text_delete_footprint_for_name),
								f.mName)).setPositiveButton(R.string.button_ok, listener).setNegativeButton(
						R.string.text_cancel, null).create();
	}

	public static Dialog getImportProgressDialog(final ListModeActivity activity, final ImportFacade importFacade, final int dialogId) {
		// Unlike export, this dialog is fully wired here. Both end paths remove the managed dialog
		// by dialogId so the next showDialog builds a new one, then finish the facade and requery
		// the activity's list.
		final ImportDialog importDialog = new ImportDialog(activity);
		importDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				importFacade.cancel();
			}
		});
		importDialog.setOnEndListener(new ImportDialog.OnEndListener() {
			public void onFail(Throwable e) {
				activity.removeDialog(dialogId);
				importFacade.finish(activity);
				activity.requery();
			}

			public void onSuccess() {
				activity.removeDialog(dialogId);
				importFacade.finish(activity);
				activity.requery();
			}
		});
        // The dialog is registered as the facade's importing listener so the facade can report to
        // it.
        importDialog.setOwnerActivity(activity);
        importFacade.setOnImportingListener(importDialog);
		return importDialog;
	}

}
