/*
 * View binding for the activity_main layout, which has a ScrollView root. inflate inflates the
 * layout and hands the root to bind. bind looks up the thirteen child views by id in a fixed
 * order. It stops at the first one that is absent and throws with that id's resource name. Only
 * when all are found does it call the private constructor, which just stores them. So inflate or
 * bind is the only way to get an instance, and the root is reachable only through getRoot.
 */
package com.sellanor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.app.R;

/**
 * Holds the required views of the account screen layout. bind returns an instance only when every
 * view is found, so no field is null.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView cabinetLink;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final TextView expiresText;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView remainingText;

  @NonNull
  public final TextView speedText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subStatusText;

  @NonNull
  public final Button toggleButton;

  @NonNull
  public final ProgressBar trafficBar;

  @NonNull
  public final TextView trafficText;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView cabinetLink,
      @NonNull TextView emailText, @NonNull TextView expiresText, @NonNull Button logoutButton,
      @NonNull TextView messageText, @NonNull ProgressBar progress, @NonNull TextView remainingText,
      @NonNull TextView speedText, @NonNull TextView statusText, @NonNull TextView subStatusText,
      @NonNull Button toggleButton, @NonNull ProgressBar trafficBar,
      @NonNull TextView trafficText) {
    this.rootView = rootView;
    this.cabinetLink = cabinetLink;
    this.emailText = emailText;
    this.expiresText = expiresText;
    this.logoutButton = logoutButton;
    this.messageText = messageText;
    this.progress = progress;
    this.remainingText = remainingText;
    this.speedText = speedText;
    this.statusText = statusText;
    this.subStatusText = subStatusText;
    this.toggleButton = toggleButton;
    this.trafficBar = trafficBar;
    this.trafficText = trafficText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Gives the ScrollView that bind received as the layout root, not a child view.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater does not turn the root's layout_* attributes into layout
    // params, so they are dropped until the root is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached so that the inflater returns the layout's own root;
    // attaching at inflation would return the parent, which bind cannot use. A true attachToParent
    // therefore needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break the code below the block knows
    // which view was missing.
    int id;
    // Each break jumps past the return to the throw below, so the constructor runs only when no
    // lookup came back null.
    missingId: {
      id = R.id.cabinetLink;
      // findChildViewById searches the root's descendants, not the root view itself.
      TextView cabinetLink = ViewBindings.findChildViewById(rootView, id);
      if (cabinetLink == null) {
        break missingId;
      }

      id = R.id.emailText;
      TextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.expiresText;
      TextView expiresText = ViewBindings.findChildViewById(rootView, id);
      if (expiresText == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.progress;
      // The lookup's generic result is cast at this assignment, so a view of another class under
      // this id throws ClassCastException here, not a null.
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.remainingText;
      TextView remainingText = ViewBindings.findChildViewById(rootView, id);
      if (remainingText == null) {
        break missingId;
      }

      id = R.id.speedText;
      TextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.subStatusText;
      TextView subStatusText = ViewBindings.findChildViewById(rootView, id);
      if (subStatusText == null) {
        break missingId;
      }

      id = R.id.toggleButton;
      Button toggleButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleButton == null) {
        break missingId;
      }

      id = R.id.trafficBar;
      ProgressBar trafficBar = ViewBindings.findChildViewById(rootView, id);
      if (trafficBar == null) {
        break missingId;
      }

      id = R.id.trafficText;
      TextView trafficText = ViewBindings.findChildViewById(rootView, id);
      if (trafficText == null) {
        break missingId;
      }

      // The root itself must be a ScrollView, or this cast throws ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, cabinetLink, emailText, expiresText,
          logoutButton, messageText, progress, remainingText, speedText, statusText, subStatusText,
          toggleButton, trafficBar, trafficText);
    }
    // getResourceName gives the package:type/entry form. For example, if emailText is missing,
    // cabinetLink passes, the second check breaks, and the message ends
    // "com.sellanor.app:id/emailText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
