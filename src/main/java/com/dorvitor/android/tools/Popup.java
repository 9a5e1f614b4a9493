/*
 * Builds Android alert dialogs from a Context, used for its strings and as the dialog owner.
 * Error, info and prompt dialogs are shown at once, while every popYesNoDialog overload returns a
 * created but unshown Dialog that the caller must show. The overloads taking resource ids resolve
 * them through the Context and pass them down to a few builder-based variants. The yes/no dialogs
 * are built non-cancelable, so they close only through a button. Prompt dialogs hold one EditText
 * whose text goes to a PromptDialogOkRunnable when OK is pressed.
 */
package com.dorvitor.android.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.platform.android.R;

public class Popup {

	/**
	 * Popup error generic alert box
	 * 
	 * @param ctx
	 *            the activity where the alert takes place, to get the
	 *            translation resources
	 * @param msg
	 *            the textual message displayed on the body of the alert
	 */
	public static void popError(final Context ctx, final String msg,
			final DialogInterface.OnClickListener onClick) {
		// Creates the dialog first and then sets the title, message and button on the AlertDialog
		// itself, rather than on the builder.
		final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
		dialog.setTitle(ctx.getString(R.string.err_title));
		dialog.setMessage(msg);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				ctx.getString(R.string.ok), onClick);
		// show() throws BadTokenException when the Context's window token is no longer valid, for
		// example after the activity has finished; the exception is caught and printed so the
		// caller keeps running.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException bte) {
			bte.printStackTrace();
		}
	}

	public static void popInfo(final Context ctx, final String msg,
			final DialogInterface.OnClickListener onClick) {
		// A null title makes the overload below use the infos_title string.
		popInfo(ctx, msg, null, onClick);
	}

	/**
	 * Popup infos generic alert box
	 * 
	 * @param ctx
	 *            the activity where the alert takes place, to get the
	 *            translation resources
	 * @param msg
	 *            the textual message displayed on the body of the alert
	 */
	public static void popInfo(final Context ctx, final String msg,
			final String title, final DialogInterface.OnClickListener onClick) {
		final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
		if (title == null)
			dialog.setTitle(ctx.getString(R.string.infos_title));
		else
			dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				ctx.getString(R.string.ok), onClick);
		// Same guard as in popError, but here the exception is dropped without any output.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {

		}
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final int confirmMsg, final DialogInterface.OnClickListener onClick) {
		// Passing a null cancel listener gives a negative button that only cancels the dialog.
		return popYesNoDialog(ctx, ctx.getString(confirmMsg), onClick, null);
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final int confirmMsg, final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnClickListener onCancelClick) {
		return popYesNoDialog(ctx, ctx.getString(confirmMsg), onClick,
				onCancelClick);
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final String confirmMsg,
			final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnClickListener onCancelClick) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// When onCancelClick is null, a listener that calls dialog.cancel() takes its place, so
		// the negative button always has a handler.
		DialogInterface.OnClickListener dialogListener = onCancelClick;
		if (onCancelClick == null) {
			dialogListener = new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			};
		}

		// setCancelable(false) stops the back key from closing the dialog. This variant sets no
		// title.
		builder.setMessage(confirmMsg).setCancelable(false)
				.setPositiveButton(R.string.yes, onClick)
				.setNegativeButton(R.string.cancel, dialogListener);
		return builder.create();
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final int titleMsgId, final int confirmMsgId,
			final int positiveBtnId, final DialogInterface.OnClickListener onClick) {
		// The title id is resolved here. The message and button ids stay ints and are resolved
		// later by the builder.
		return popYesNoDialog(ctx, ctx.getString(titleMsgId), confirmMsgId,
				positiveBtnId, onClick);
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final String titleMsg, final int confirmMsgId,
			final int positiveBtnId, final DialogInterface.OnClickListener onClick) {
		// The negative button label defaults to R.string.cancel.
		return popYesNoDialog(ctx, titleMsg, confirmMsgId, positiveBtnId,
				R.string.cancel, onClick);
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final String titleMsg, final int confirmMsgId,
			final int positiveBtnId, final int negativeBtnId,
			final DialogInterface.OnClickListener onClick) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		// The negative button always cancels the dialog in this variant, whatever onClick does.
		// Only the positive button reports to the caller.
		builder.setMessage(confirmMsgId).setTitle(titleMsg).setCancelable(false)
				.setPositiveButton(positiveBtnId, onClick)
				.setNegativeButton(negativeBtnId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final CharSequence titleMsg, final CharSequence confirmMsg,
			final CharSequence yesMsg, final CharSequence noMsg,
			final DialogInterface.OnClickListener onClick) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		// The CharSequence parameters let callers pass ready-made text, including styled text, for
		// every label.
		builder.setMessage(confirmMsg).setTitle(titleMsg).setCancelable(false)
				.setPositiveButton(yesMsg, onClick)
				.setNegativeButton(noMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.cancel();
					}
				});
		return builder.create();
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final CharSequence titleMsg, final CharSequence confirmMsg,
			final CharSequence yesMsg, final CharSequence noMsg,
			final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnClickListener onNoClick) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setMessage(confirmMsg).setTitle(titleMsg).setCancelable(false)
				.setPositiveButton(yesMsg, onClick)
				.setNegativeButton(noMsg, onNoClick);
		return builder.create();
	}

	public static Dialog popYesNoDialog(final Context ctx,
			final int titleMsgId, final int confirmMsgId,
			final DialogInterface.OnClickListener onClick) {
		// The positive label defaults to R.string.yes, so this chains through the overloads at
		// 106, 113 and 120.
		return popYesNoDialog(ctx, titleMsgId, confirmMsgId, R.string.yes,
				onClick);
	}

	/**
	 * Called with the field's text when OK is pressed. The text can be an empty string.
	 */
	public interface PromptDialogOkRunnable {
		void run(String value);
	}

	/**
	 * Displays a dialog popup with an ok and a cancel button that execute the
	 * given runnable on validation (OK)
	 * 
	 * @param ctx
	 * @param oR
	 */
	public static void popPromptDialog(final Context ctx, final int msgId,
			final boolean secureEntry, final PromptDialogOkRunnable oR) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setMessage(msgId);

		final EditText input = new EditText(ctx);
		// The Done action only sets the keyboard's action button. The listener below handles a
		// hardware Enter.
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(final View v, final int keyCode,
					final KeyEvent event) {
				// Returns true for every Enter key event, both down and up, so the field consumes
				// Enter and it never adds a new line. Other keys return false and keep their
				// normal handling.
				return keyCode == KeyEvent.KEYCODE_ENTER;
			}
		});
		// With secureEntry set, the input type becomes a text password and the characters are
		// masked.
		if (secureEntry)
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);

		alert.setPositiveButton(ctx.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						// The text is read when the button is clicked, so it holds the user's
						// edits up to that moment.
						final String value = input.getText().toString();
						oR.run(value);
					}
				});

		alert.setNegativeButton(ctx.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						// Cancel stops a progress bar only when the Context implements
						// ProgressBarManager. The other prompt overloads do nothing on cancel.
						if (ctx instanceof ProgressBarManager)
							((ProgressBarManager) ctx).stopProgressBar();
					}
				});
		// Unlike the yes/no dialogs, prompts are shown at once and not returned.
		alert.show();
	}

	public static void popPromptDialog(final Context ctx, final int msgId,
			final boolean secureEntry, final String preFill,
			final PromptDialogOkRunnable oR) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setMessage(msgId);

		final EditText input = new EditText(ctx);

		// preFill becomes the starting text that the user can edit.
		input.setText(preFill);
		if (secureEntry)
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);

		alert.setPositiveButton(ctx.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						final String value = input.getText().toString();
						oR.run(value);
					}
				});

		alert.setNegativeButton(ctx.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
					}
				});
		alert.show();
	}

	public static void popPromptDialog(final Context ctx, final int titleId,
			final int msgId, final boolean secureEntry, final String preFill,
			final PromptDialogOkRunnable oR) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setMessage(msgId);

		final EditText input = new EditText(ctx);

		input.setText(preFill);
		if (secureEntry)
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);

		alert.setPositiveButton(ctx.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						final String value = input.getText().toString();
						oR.run(value);
					}
				});

		alert.setNegativeButton(ctx.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
					}
				});
		// The title is set last. The builder applies every setting only when it shows, so this
		// order has no effect.
		alert.setTitle(titleId);
		alert.show();
	}

}
