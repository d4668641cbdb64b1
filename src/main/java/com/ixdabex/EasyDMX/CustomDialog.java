/*
 * Builds a two-button dialog. The Builder collects a title, a message, and a text and click
 * listener for each button. create() inflates the dialog layout, fills its title and message
 * views, wires both buttons and makes the layout the dialog's content. A click calls the matching
 * listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can tell the
 * buttons apart by which. The button handlers never dismiss the dialog themselves; that is left to
 * the listener.
 */
package com.ixdabex.EasyDMX;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's confirmation dialog: a title, a message and two buttons.
 */
public class CustomDialog extends Dialog {

	/**
	 * create() always passes R.style.Dialog as the theme.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Every field stays null until its setter runs, and create() reads whatever is set at that
	 * moment. Each setter returns the builder so that calls can be chained.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Each call makes a new dialog from a freshly inflated layout, so one builder can create
		 * several dialogs.
		 */
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// The layout is inflated with no parent, because setContentView below attaches it to
			// the dialog.
			View layout = LayoutInflater.from(context).inflate(
					R.layout.dialog_normal_layout, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			button(layout, R.id.positiveButton, positiveButtonText,
					positiveButtonClickListener, dialog, DialogInterface.BUTTON_POSITIVE);
			button(layout, R.id.negativeButton, negativeButtonText,
					negativeButtonClickListener, dialog, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * The listener, dialog and which are final so that the anonymous click handler can capture
		 * them. Clicking calls listener.onClick(dialog, which).
		 */
		private void button(View layout, int id, String text,
				final DialogInterface.OnClickListener listener,
				final CustomDialog dialog, final int which) {
			Button button = (Button) layout.findViewById(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
