/*
 * Inserts pasted or dropped clip content into an editable TextView and hands content from the
 * input method back untouched. Each clip item is turned into text, plain when
 * FLAG_CONVERT_TO_PLAIN_TEXT is set and styled otherwise; the first non-null item replaces the
 * current selection and each later one goes at the selection end after a newline. Returning null
 * reports that all content was consumed.
 */
package app.ui;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;

import java.util.Objects;

public final class TextViewContentReceiver implements OnReceiveContentListener {
   @Override
   public final ContentInfoCompat onReceiveContent(View view, ContentInfoCompat payload) {
      if (Log.isLoggable("ReceiveContent", Log.DEBUG)) {
         Objects.toString(payload);
      }

      if (payload.getSource() == ContentInfoCompat.SOURCE_INPUT_METHOD) {
         return payload;
      } else {
         ContentInfoCompat data = payload;
         ClipData clip = data.getClip();
         int flags = data.getFlags();
         TextView textView = (TextView)view;
         // The view's text must be an Editable, as in an EditText, or this cast throws.
         Editable text = (Editable)textView.getText();
         Context context = textView.getContext();
         int index = 0;
         boolean inserted = false;
         boolean nextInserted = inserted;

         while (index < clip.getItemCount()) {
            ClipData.Item item = clip.getItemAt(index);
            CharSequence sequence;
            if ((flags & ContentInfoCompat.FLAG_CONVERT_TO_PLAIN_TEXT) != 0) {
               CharSequence coerced = item.coerceToText(context);
               // Converting a Spanned result to String drops its styling.
               if (coerced instanceof Spanned) {
                  sequence = coerced.toString();
               } else {
                  sequence = coerced;
               }
            } else {
               sequence = item.coerceToStyledText(context);
            }

            // Carries whether an earlier item was placed, so a null item does not reset it.
            nextInserted = inserted;
            if (sequence != null) {
               if (inserted) {
                  int selectionEnd = Selection.getSelectionEnd(text);
                  text.insert(selectionEnd, "\n");
                  selectionEnd = Selection.getSelectionEnd(text);
                  text.insert(selectionEnd, sequence);
               } else {
                  int selectionStart = Selection.getSelectionStart(text);
                  int selectionEnd = Selection.getSelectionEnd(text);
                  // Selection bounds may be reversed or negative; ordering them and flooring at 0
                  // normalizes them. Example: start 8 and end 3 replace the range 3..8.
                  int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                  int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                  Selection.setSelection(text, end);
                  text.replace(start, end, sequence);
                  nextInserted = true;
               }
            }

            ++index;
            inserted = nextInserted;
         }

         return null;
      }
   }
}
