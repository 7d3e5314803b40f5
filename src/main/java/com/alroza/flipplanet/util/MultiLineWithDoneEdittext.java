package com.alroza.flipplanet.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class MultiLineWithDoneEdittext extends EditText {

	public MultiLineWithDoneEdittext(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MultiLineWithDoneEdittext(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiLineWithDoneEdittext(Context context) {
		super(context);
		init();
	}

	private void init() {

	}

	/**
	 * A multi-line edit text normally gets no 'action done' key on the keyboard.
	 * This modifies the EditorInfo: if an editor action sharing bits with
	 * IME_ACTION_DONE is set, it is replaced by IME_ACTION_DONE, and the
	 * IME_FLAG_NO_ENTER_ACTION flag is cleared.
	 */

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection con = super.onCreateInputConnection(outAttrs);
		// The low eight bits are the editor action (IME_MASK_ACTION).
		int imeActions = outAttrs.imeOptions&0xff;
		if((imeActions&EditorInfo.IME_ACTION_DONE)!= 0) {
			// imeActions is a subset of imeOptions, so XOR clears exactly the action bits and
			// leaves the flags.
			outAttrs.imeOptions^=imeActions;
			outAttrs.imeOptions |=EditorInfo.IME_ACTION_DONE;
		}
		// With this flag set the IME shows Enter instead of the action key.
		if((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION)!=0)
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return con;

	}
}
