/*
 * Limits typed input to a number with an optional leading minus, dots as thousands separators and
 * a comma before at most decimalDigits decimals. For each edit it first scans the current text for
 * the last comma and minus, then decides by the inserted text: returning an empty string rejects
 * the insertion, while null accepts it unchanged.
 */
package br.com.brilabex.qualitor.helpers;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalDigitsInputFilter implements InputFilter {

    private final int decimalDigits;

    public DecimalDigitsInputFilter (int decimalDigits) {

        this.decimalDigits = decimalDigits;

    }

    @Override
    public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        int length = dest.length();


        // Deletions arrive as an empty source and are always accepted.
        if(source.length() == 0){
            return null;
        }

        int indexComa = -1;
        int indexMinus = -1;
        // A position of -1 means the character is absent.
        for (int i = 0; i < length; i++) {
            char c = dest.charAt( i );
            if( c == ',' ){
                indexComa = i;
            }
            if( c == '-' ){
                indexMinus = i;
            }
        }

        // A comma is refused if the text already has one or if it would be the first character.
        if(source.equals(",")){
            if(indexComa >= 0){
                return "";
            }else if(dstart == 0){
                return "";
            }
        }
        else if(source.equals(".")){
            if(dstart == 0){
                return "";
            }else if(dstart == 1 && dest.charAt(0) == '-'){
                return "";
            }else if(indexComa != -1 && dend > indexComa){
                return "";
            }
            // Thousands separators must be three digits apart
            int indexPointBefore = -1;
            for (int i = 0; i < dend; i++) {
                char c = dest.charAt( i );
                if( c == '.' ){
                    indexPointBefore = i;
                }
            }
            // With "1.234" and the cursor at 5, 5 - 1 = 4, so the dot is accepted; at 4 it would
            // be refused.
            if( indexPointBefore>-1 && ((dend-indexPointBefore)!= 4)) {
                return "";
            }

            int indexPointAfter = -1;
            for (int i = dend; i < dest.length(); i++) {
                char c = dest.charAt( i );
                if( c == '.' ){
                    indexPointAfter = i;
                    break;
                }
            }
            // The next dot to the right must be exactly three digits away; inserting into
            // "1234.567" at 1 gives 4 - 1 = 3.
            if( indexPointAfter>-1 && (indexPointAfter-dend)!= 3) {
                return "";
            }
        }else if(source.equals("-")){
            // A minus is accepted only once and only at the start.
            if(indexMinus >= 0 || dstart != 0){
                return "";
            }
        }
        else {
            // Any other input, including multi-character pastes, lands here. Edits before the
            // comma are free. After it, input is refused once decimalDigits decimals exist: with 2
            // and "5,12", 4 - 1 = 3 > 2.
            if (dend <= indexComa) {
                return null;
            } else if ((indexComa > -1) && (length - indexComa) > decimalDigits) {
                return "";
            }
        }

        return null;

    }

}
