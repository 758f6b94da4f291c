/*
 * Builds each of the app's own dialogs over the activity that App.start returns and checks it
 * through its views. For the choice dialog that means its title, content and button callbacks; for
 * the progress dialog it means how its bar moves as lengths are set.
 */
package com.taltavel.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltavel.babynet.App;
import com.taltavel.babynet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs the app offers its screens. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void choiceDialogShowsItsTextAndButtons() throws Exception {
		Activity login = App.start();
		ChoiceAlertDialog dialog = new ChoiceAlertDialog(login);
		dialog.setTitle("Delete");
		dialog.setContent("Delete it?");
		// A one-element array lets the lambda record the click.
		boolean[] confirmed = { false };
		dialog.setListener(v -> confirmed[0] = true);
		dialog.show();
		App.idle();
		assertEquals("Delete", ((TextView) dialog.findViewById(R.id.choice_dlg_title_tv)).getText().toString());
		assertEquals("Delete it?", ((TextView) dialog.findViewById(R.id.choice_dlg_content_tv)).getText().toString());
		dialog.findViewById(R.id.choice_dlg_posi_btn).performClick();
		assertTrue(confirmed[0]);
		// Only the negative button is checked for closing the dialog.
		dialog.findViewById(R.id.choice_dlg_nega_btn).performClick();
		App.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void progressDialogMovesItsBar() throws Exception {
		Activity login = App.start();
		// The constructor shows the dialog itself with no show() call, so the shown Dialog is
		// fetched through ShadowDialog.
		MyProgressDialog dialog = new MyProgressDialog(login, "Loading");
		App.idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("Loading", ((TextView) shown.findViewById(R.id.progressTitle)).getText().toString());
		ProgressBar bar = (ProgressBar) shown.findViewById(R.id.progressBar);
		dialog.setTotalLen(400);
		dialog.setCurrentLen(100);
		// Worked: 100 of 400 is a quarter, so the bar reads 25 on a 0 to 100 scale.
		assertEquals(25, bar.getProgress());
		dialog.setmSecondaryProgress(60);
		// The secondary progress is passed through as given, not scaled by the total.
		assertEquals(60, bar.getSecondaryProgress());
		dialog.dismiss();
		assertFalse(shown.isShowing());
	}
}
