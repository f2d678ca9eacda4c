/*
 * All formatting happens in afterTextChanged. It takes the digits of the text, treats the last two
 * as cents, groups the integer part in threes with dots and keeps a leading minus sign.
 */
package br.com.brilabex.qualitor.helpers;

import android.text.Editable;
import android.text.TextWatcher;

// Formats numeric input as a pt-BR amount with two decimals (1.234,56) while typing,
// unless the add-info's notFormatNumber flag is set ("1", "S" or "true")
public class MoneyTextWatcher implements TextWatcher {

	private final boolean notFormatNumber;
	/**
	 * The replace call fires afterTextChanged again on the same text; this flag makes that nested
	 * call return at once.
	 */
	private boolean formatting = false;

	public MoneyTextWatcher(String notFormatNumber) {
		this.notFormatNumber = "1".equals(notFormatNumber) || "S".equalsIgnoreCase(notFormatNumber)
				|| "true".equalsIgnoreCase(notFormatNumber);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (notFormatNumber || formatting) return;

		String text = s.toString();
		boolean negative = text.startsWith("-");
		// Drops every non-digit and then the leading zeros: "12,345" becomes "12345", which is
		// formatted as "123,45".
		String digits = text.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		// Text with no significant digits, such as "0" or "-", is left as typed.
		if (digits.length() == 0) return;
		while (digits.length() < 3) digits = "0" + digits;

		// Padding to at least three digits keeps one integer digit: typing "5" becomes "005", then
		// "0,05".
		String integerPart = digits.substring(0, digits.length() - 2);
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < integerPart.length(); i++) {
			// A dot goes before each group of three counting from the right: "1234567" becomes
			// integer part "12345", written "12.345,67".
			if (i > 0 && (integerPart.length() - i) % 3 == 0) formatted.append('.');
			formatted.append(integerPart.charAt(i));
		}
		formatted.append(',').append(digits.substring(digits.length() - 2));
		if (negative) formatted.insert(0, '-');

		// The text is replaced only when it differs, so text that is already formatted causes no
		// further edit.
		if (!formatted.toString().equals(text)) {
			formatting = true;
			s.replace(0, s.length(), formatted);
			formatting = false;
		}
	}
}
