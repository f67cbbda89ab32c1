/*
 * A horizontal row of single-character cells for entering a code, with optional divider bars
 * between cells. Styled attributes set the cell count and a template that CircleCodeParser turns
 * into divider positions, and setupCells then builds the cells. The per-cell text watchers, key
 * listeners and touch listeners share focusedIndex and the editTexts array. Together they move
 * focus forward on typing, back on delete, and to the first cell when the code is empty, and they
 * report validity and completion through CodeChangeListener.
 */
package com.miritec.android.shared.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belroria.android.c.R;
import com.miritec.android.invite.circle_codes.CircleCodeParser;
import com.miritec.android.res.ViewStyleables;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DensityUtils;

import java.util.HashSet;

public class CodeInputView extends LinearLayout {
    /**
     * This default holds until the styled attribute or a later setupCells call replaces it.
     */
    private int codeLength = 6;
    private int cellWidth;
    private int cellHeight;
    private int cellMargin;
    private int dividerWidth;
    private int dividerHeight;
    private int cellBackground;
    private EditText[] editTexts;
    /**
     * Index of the cell treated as current. Typing, backspace and touch set it, the keyboard
     * helpers read it, and it starts at 0.
     */
    private int focusedIndex;
    private CodeChangeListener codeChangeListener;
    /**
     * Indices of the cells that a divider follows. The constructor fills it before createCells
     * runs.
     */
    protected HashSet<Integer> dividerPositions;

    public CodeInputView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        cellWidth = DensityUtils.dpToPx(context,28);
        cellHeight = DensityUtils.dpToPx(context,40);
        cellMargin = DensityUtils.dpToPx(context,8);
        dividerWidth = DensityUtils.dpToPx(context,9);
        dividerHeight = DensityUtils.dpToPx(context,2);
        cellBackground = R.drawable.circle_code_item_background;

        setOrientation(HORIZONTAL);
        String template = null;
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, ViewStyleables.Styleable.CodeInputView, 0, 0);
        if (a != null) {
            try {
                // Reads attributes by position within the CodeInputView styleable. A missing
                // length falls back to 6 and a missing template to null.
                codeLength = a.getInt(0, 6);
                template = a.getString(1);
            } finally {
                // release the TypedArray so that it can be reused.
                a.recycle();
            }
        }

        // Divider positions are fixed here, so a later setupCells call with a different length
        // reuses them.
        dividerPositions = CircleCodeParser.getDividerPositions(template);
        setupCells(context,codeLength);
    }

    /**
     * Replaces every child view, dividers included, with the given number of new empty cells, so
     * earlier input is discarded.
     */
    public void setupCells(Context context,int codeLength){
        this.codeLength = codeLength;
        editTexts = new EditText[this.codeLength];
        removeAllViews();
        createCells(context);
    }

    public int getSize() {
        return codeLength;
    }

    public void setOnCodeChangeListener(CodeChangeListener codeChangeListener) {
        this.codeChangeListener = codeChangeListener;
    }

    /**
     * Either hides the keyboard from the current cell or focuses that cell, never both.
     */
    public void focusCurrentCell(boolean hideKeyboard) {
        if (editTexts[focusedIndex] != null) {
            if (hideKeyboard) {
                BatteryUtils.hideKeyboard(editTexts[focusedIndex]);
            } else {
                editTexts[focusedIndex].requestFocus();
            }
        }
    }

    public void hideKeyboard() {
        if (editTexts[focusedIndex] != null) {
            BatteryUtils.hideKeyboard(editTexts[focusedIndex]);
        }
    }

    /**
     * Returns the joined cells only when every cell holds a character. For example, with six cells
     * and the fourth empty it returns null, not a partial code. Before any cells exist it returns
     * an empty string.
     */
    public String getCode() {
        StringBuilder sb = new StringBuilder();
        if (editTexts != null) {
            for (EditText editText : editTexts) {
                if (editText != null) {
                    String s = editText.getText().toString();
                    if (TextUtils.isEmpty(s)) {
                        return null;
                    } else {
                        sb.append(s);
                    }
                } else {
                    return null;
                }
            }
        }
        return sb.toString();
    }

    /**
     * An empty or null code clears every cell. A code whose length differs from the cell count is
     * ignored; for example, "AB12" with six cells changes nothing. Each setText fires that cell's
     * watcher, so focus moves forward and the listener is notified once per cell.
     */
    public void setCode(String code) {
        if (TextUtils.isEmpty(code)) {
            clearCells();
        } else {
            if (codeLength == code.length()) {
                char[] chars = code.toCharArray();
                for (int i = 0; i < codeLength; i++) {
                    editTexts[i].setText(chars, i, 1);
                }
            }
        }
    }

    private boolean isAllEmpty() {
        if (editTexts != null) {
            for (EditText editText : editTexts) {
                if (editText.getText().length() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private void clearCells() {
        for (EditText editText : editTexts) {
            editText.setText(null);
        }
    }

    private void createCells(Context context) {
        // A single LengthFilter instance is shared by every cell and caps each cell at one
        // character.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1);

        for (int i = 0; i < codeLength; i++) {
            editTexts[i] = new EditText(context);
            LayoutParams layoutParams =
                    new LayoutParams(cellWidth, cellHeight);
            // Only cells after the first get a left margin, so spacing sits between cells and not
            // before the row.
            if (i > 0) {
                layoutParams.setMargins(cellMargin, 0, 0, 0);
            }
            editTexts[i].setLayoutParams(layoutParams);
            editTexts[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            editTexts[i].setPadding(0, 0, 0, 0);
            editTexts[i].setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_CLASS_TEXT);
            editTexts[i].setImeOptions(EditorInfo.IME_ACTION_GO);
            editTexts[i].setTextColor(context.getResources().getColor(R.color.neutral_900));
            editTexts[i].setBackgroundResource(cellBackground);

            editTexts[i].setTypeface(Typeface.create(
                    context.getString(R.string.font_fontFamily_medium), Typeface.NORMAL));

            editTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            editTexts[i].setFilters(filterArray);
            editTexts[i].setFocusable(true);
            editTexts[i].setFocusableInTouchMode(true);
            editTexts[i].setCursorVisible(false);
            editTexts[i].setAllCaps(true);
            editTexts[i].setSelectAllOnFocus(true);
            editTexts[i].setHighlightColor(Color.TRANSPARENT);

            // A final copy of the loop index, so each listener knows its own cell.
            final int index = i;
            addView(editTexts[i]);
            editTexts[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // advance to the next text box
                    if (s.length() > 0 && index < codeLength - 1) {
                        editTexts[index + 1].requestFocus();
                        editTexts[index + 1].selectAll();
                        focusedIndex = index + 1;
                    }

                    if (codeChangeListener != null) {
                        codeChangeListener.onCodeChanged(getCode() != null);
                    }
                }
            });

            editTexts[i].setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // backspace
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // not on the first cell
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && index > 0) {
                            // go back to the previous number
                            editTexts[index - 1].requestFocus();
                            editTexts[index - 1].selectAll();
                            focusedIndex = index - 1;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Enter on key-down reports completion whether or not every cell is
                        // filled, so the listener has to check validity itself.
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && codeChangeListener != null) {
                            codeChangeListener.onCodeComplete();
                        }
                    }

                    return false; // propagate event
                }
            });

            editTexts[i].setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean showKeyboard = false;
                    // Set before the action is checked, so any touch makes the touched cell
                    // current, even when focus is then redirected.
                    focusedIndex = index;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Returning true for this down event consumes it. That stops a cell other
                        // than the first from taking focus while all cells are empty.
                        if (index > 0 && isAllEmpty()) {
                            // if code empty and touch any but the first cell
                            // go to first cell
                            showKeyboard = true;
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // On release with an empty code, the keyboard is shown for the first cell
                        // instead. Otherwise the touched cell is focused and its text selected.
                        if (isAllEmpty() && index > 0) {
                            // if code empty and touch any but the first cell
                            // go to first cell
                            BatteryUtils.showKeyboard(editTexts[0]);
                        } else {
                            editTexts[index].requestFocus();
                            editTexts[index].selectAll();
                            focusedIndex = index;
                        }
                    }

                    return showKeyboard; // true consumes the touch
                }
            });

            // A divider never follows the last cell, even if that index is in the set. For
            // example, positions {2} with six cells put one bar between the third and fourth
            // cells.
            if (i < codeLength - 1 && dividerPositions.contains(i)) {
                // divider to split input cells
                View divider = new View(context);
                LayoutParams dividerLayout =
                        new LayoutParams(dividerWidth, dividerHeight);
                dividerLayout.setMargins(cellMargin, 0, 0, 0);
                dividerLayout.gravity = Gravity.CENTER_VERTICAL;
                divider.setLayoutParams(dividerLayout);
                divider.setBackgroundResource(R.color.neutral_400);
                addView(divider);
            }
        }
    }

    /**
     * onCodeChanged reports after each edit whether every cell is filled; onCodeComplete fires on
     * Enter.
     */
    public interface CodeChangeListener {
        void onCodeChanged(boolean valid);

        void onCodeComplete();
    }
}
