package valrarix.koipond_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks whether to leave the pond: Exit finishes the activity, Cancel closes the prompt.
 */
public class ExitPromptDialog extends AlertDialog {

	public ExitPromptDialog(Context context, final PondActivity activity) {
		super(context);
		setMessage(context.getString(R.string.exit_title));
		setButton(BUTTON_POSITIVE, context.getString(R.string.exit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel),
				(DialogInterface.OnClickListener) null);
	}
}
