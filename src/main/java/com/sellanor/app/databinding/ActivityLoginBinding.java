/*
 * Wraps the login screen's inflated layout and holds typed references to its two text inputs, two
 * text views, button and progress bar. A caller either inflates the layout through inflate, which
 * passes the root on to bind, or hands an existing view straight to bind. bind looks up each child
 * by ID and builds an instance only when all six are found. The fields are final and set once in
 * the private constructor, so a binding always points to the same views.
 */
package com.sellanor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final ProgressBar progress;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull EditText codeInput,
      @NonNull EditText emailInput, @NonNull TextView errorText, @NonNull TextView hintText,
      @NonNull Button primaryButton, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.codeInput = codeInput;
    this.emailInput = emailInput;
    this.errorText = errorText;
    this.hintText = hintText;
    this.primaryButton = primaryButton;
    this.progress = progress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the layout's root-level layout parameters are
    // not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by hand below, so the
    // returned View is the layout root itself; attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up at each step, so when a lookup fails and control leaves the
    // labeled block, it still names the first missing view.
    int id;
    missingId: {
      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ScrollView) rootView, codeInput, emailInput, errorText,
          hintText, primaryButton, progress);
    }
    // For example, if emailInput is absent, id still equals R.id.emailInput here, the message
    // carries its resource name, and the later views are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
