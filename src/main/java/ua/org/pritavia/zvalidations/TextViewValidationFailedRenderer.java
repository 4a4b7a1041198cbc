/*
 * Shows validation failures as error markers on the EditText of each ValidationResult and
 * remembers every marked view, so clear can remove all markers together.
 */
package ua.org.pritavia.zvalidations;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextViewValidationFailedRenderer implements ValidationFailedRenderer {
  private Context mContext;
  /**
   * Views marked since the last clear; the same view is added again each time it fails.
   */
  private List<TextView> mTextViews = new ArrayList<TextView>();

  public TextViewValidationFailedRenderer(Context context) {
    mContext = context;
  }

  @Override public void showErrorMessage(ValidationResult result) {
    EditText editText = result.getTextView();
    mTextViews.add(editText);
    editText.setError(result.getMessage());
  }

  @Override public void clear() {
    for(TextView tv : mTextViews) {
      // Passing null removes the error marker from the view.
      tv.setError(null);
    }
    // Emptying the list keeps later clears from touching views that were already reset.
    mTextViews.clear();
  }
}
