/*
 * Shows a list of stories as a horizontal row in a bottom sheet that opens fully expanded, and
 * reports its lifecycle to one EventListener. The host fills the list with setItems and marks the
 * current story with setCurrentPosition; both pass straight to the adapter, which also supplies
 * the position the row scrolls to once laid out. Tapping a story calls onSelected and then
 * dismisses, so onClose follows it. Cancelling also reaches onClose, and each show variant reaches
 * onOpen. With no listener set, all three events are dropped.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.NavigatorAdapter;

import java.util.List;

public class NavigatorFragment extends BottomSheetDialogFragment {
	private EventListener eventListener;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Created with the fragment rather than in onCreateView, so setItems and setCurrentPosition
	 * can be called before the sheet's view exists and are bound when the adapter is attached.
	 */
	private final NavigatorAdapter adapter = new NavigatorAdapter(
		(story, flatPosition) -> onItemSelected(story, flatPosition)
	);

	private void onClose() {
		if (eventListener != null) {
			eventListener.onClose();
		}
	}

	private void onItemSelected(Story story, int flatPosition) {
		if (eventListener != null) {
			eventListener.onSelected(story, flatPosition);
		}
		dismiss();
	}

	private void onShow() {
		if (eventListener != null) {
			eventListener.onOpen();
		}
	}

	public NavigatorFragment() {
		super();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		onClose();
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		onClose();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
		// Forces the expanded state so the whole row shows at once instead of the sheet first
		// stopping at its peek height.
		dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
		return dialog;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_navigator, container, false);
		RecyclerView recyclerView = v.findViewById(R.id.navigator_recyclerview);
		
		recyclerView.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		));

		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		// Posted so the scroll runs after the RecyclerView has its layout manager and adapter and
		// has been laid out; the adapter's current position is read at that moment, not when the
		// view is built.
		recyclerView.post(() -> layoutManager.scrollToPosition(adapter.getCurrentPosition()));
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		
		BoltTheme theme = App.getTheme();
		v.setBackgroundColor(theme.getNavigator_background_colour());

		ImageView backgroundImage = v.findViewById(R.id.background_image);
		Drawable navigatorBackgroundImage = theme.getNavigator_background_image();
		// Without a themed image the view is set to GONE so it takes no space and the background
		// colour shows through.
		if (navigatorBackgroundImage != null) {
			backgroundImage.setBackground(navigatorBackgroundImage);
			backgroundImage.setScaleType(theme.getNavigator_backgroundImageScaleType());
		} else {
			backgroundImage.setVisibility(View.GONE);
		}

		return v;
	}

	public void setCurrentPosition(Story story) {
		adapter.setCurrentPosition(story);
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void setItems(@NonNull List<Story> items, int currentPosition) {
		this.adapter.setItems(items, currentPosition);
	}

	@Override
	public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
		// Here onOpen fires before the transaction is committed, while both FragmentManager
		// variants fire it after showing.
		onShow();
		return super.show(transaction, tag);
	}

	@Override
	public void show(@NonNull FragmentManager manager, String tag) {
		super.show(manager, tag);
		onShow();
	}

	@Override
	public void showNow(@NonNull FragmentManager manager, String tag) {
		super.showNow(manager, tag);
		onShow();
	}

	public interface EventListener {
		void onClose();
		void onOpen();
		void onSelected(Story story, int flatPosition);
	}
}
